/*
 * Holds the decoded rows of one message as a grid of objects, one column per descriptor, plus a
 * sparse grid of error strings for cells that could not be decoded. AmonMessage.decode builds it
 * in a fixed order: addColumn for every column, then setRowCount, then processRow for each row.
 * processRow reads each column's bytes from the shared ByteBuffer in column order. Each column
 * type turns its bytes into a String, Integer, Long or byte[]; a cell that fails is left null and
 * gets a message in errors.
 */
package com.valrorio.aos.amon;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AmonTable {

    private AmonMapper mapper;

    private int type;
    private String name;
    private int timestamp;
    private long sequenceNumber;
    private String source;
    private int majorVersion;
    private int minorVersion;

    private int rowCount;
    /**
     * The order of the wire descriptors, which fixes the read order in processRow.
     */
    private List<AmonColumn> columns;
    /**
     * With duplicate titles, the later column replaces the earlier one here, while both stay in
     * columns.
     */
    private Map<String,AmonColumn> columnsByTitle;

    // the data
    private Object[][] elements;

    // optional - error messages as data is processed, or corrupt messages...
    private String[][] errors;


    public AmonTable( AmonMapper mapper, AmonMessage amonMessage, String source ) {
        super( );
        this.mapper = mapper;
        this.type = amonMessage.getType( );
        this.name = mapper.getMessageNameForType( amonMessage.getType( ) );
        this.timestamp = amonMessage.getTimestamp( );
        this.sequenceNumber = amonMessage.getSequenceNumber( );
        this.source = source;

        this.majorVersion = amonMessage.getMajorVersion( );
        this.minorVersion = amonMessage.getMinorVersion( );
        // Sized from the declared column count only as a capacity hint; getColumnCount() reports
        // how many columns were actually added.
        columns = new ArrayList<AmonColumn>( amonMessage.getColumnCount( ) );
        columnsByTitle = new HashMap<String,AmonColumn>( amonMessage.getColumnCount( ) );
    }

    public AmonMapper getMapper() {
        return mapper;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public String getSource() {
        return source;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public AmonColumn getColumn(int columnNum) {
        return columns.get( columnNum );
    }

    public List<AmonColumn> getColumns() {
        return columns;
    }

    public AmonColumn getColumnByTitle(String title) {
        return this.columnsByTitle.get( title );
    }

    /**
     * Must be called for every column before setRowCount, because the width of the element grid is
     * fixed there.
     */
    public void addColumn(AmonColumn column) {
        columns.add( column );
        columnsByTitle.put( column.getTitle( ), column );
    }

    /**
     * Allocates a fresh grid of rowCount by the current column count, discarding any earlier data;
     * e.g. 4 rows and 2 columns give a 4x2 grid of nulls.
     */
    public void setRowCount ( int rowCount ) {
        this.rowCount = rowCount;
        elements = new Object[rowCount][columns.size( )];
    }

    public int getRowCount( ) {
        return rowCount;
    }

    public void setElementAt( int row, int column, Object data ) {
        elements[row][column] = data;
    }

    public Object getElementAt( int row, int column ) {
        return elements[row][column];
    }

    public Object[] getElementsAtRow( int row ) {
        return elements[row];
    }

    /**
     * True once any cell has failed, since errors is created only by markError.
     */
    public boolean hasErrors( ) {
        return null != errors ? true : false;
    }

    /**
     * Returns placeholder text, never null, when the row or the cell has no error.
     */
    public String getErrorData( int row, int position ) {
        if ( null == errors || null == errors[row] ) {
            return "__no errors at row: " + row + ", column: " + position + "__";
        }
        String errorData = errors[row][position];
        if ( null == errorData ) {
            return "__no error at row: " + row + "__";
        }
        return errorData;
    }

    // consume from ByteBuffer and store data (or errors) until the current row is consumed
    public void processRow( int rowNum, ByteBuffer data ) {
        // Relies on the column sizes adding up to the row length, so that the buffer ends each row
        // at the start of the next. Most branches in process consume exactly column_size bytes,
        // even on error, to keep that alignment.
        for ( Iterator<AmonColumn> it = columns.iterator( ); it.hasNext( ); ) {
            AmonColumn column = it.next( );
            process(rowNum, column, data);
        }
    }

    private void process( int rowNum, AmonColumn column, ByteBuffer rawData ) {
        int column_type = column.getType( );
        int column_size = column.getSize( );
        // Used as the column index into elements and errors, not as a buffer offset.
        int position = column.getPosition( );

        switch( column_type ) {
            case 0: {   // MAC address
                byte[] macAddress = new byte[column_size];
                rawData.get( macAddress );
                StringBuilder sb = new StringBuilder( );
                for( int i = 0; i < column_size; i++ ) {
                    // %x on a byte prints its unsigned value, so 0xAB prints 'ab'. Bytes 00 1a 2b
                    // build '00:1a:2b:', and the trim below drops the last colon.
                    sb.append( String.format( "%02x:", macAddress[i] ) );
                }
                // trim (a column of size 0 gives "")
                sb.setLength( Math.max( 0, sb.length( ) - 1 ) );
                elements[rowNum][position] = sb.toString( );
                }
                break;
            case 1:     // IPv4 address
            case 2: {   // IPv6 address
                    byte[] _ipv46Address = new byte[column_size];
                    rawData.get( _ipv46Address );
                    try {
                        // getByAddress accepts only 4- or 16-byte arrays and throws on any other
                        // length, so any other column size becomes an error cell holding the hex
                        // bytes; the bytes are consumed either way.
                        InetAddress ipv46Address = InetAddress.getByAddress( _ipv46Address );
                        elements[rowNum][position] = ipv46Address.getHostAddress( );
                    } catch( UnknownHostException e ) {
                        markError( rowNum, position, getFallback( "bad address", _ipv46Address ) );
                    }
                }
                break;
            case 3: {   // timestamp
                    // Only 4- and 8-byte timestamps are kept, as Integer or Long; other sizes are
                    // skipped byte for byte and marked as errors.
                    if ( column_size == 4 ) {
                        int timestamp = rawData.getInt( );
                        elements[rowNum][position] = timestamp;
                    } else if ( column_size == 8 ) {
                        long timestamp = rawData.getLong( );
                        elements[rowNum][position] = timestamp;
                    } else {
                        rawData.position( rawData.position( ) + column_size );
                        markError( rowNum, position, "__bad timestamp: size != 4 or 8__" );
                        break;
                    }
                }
                break;
            case 4:
                processUnsignedInt( rowNum, position, column_size, rawData );
                break;
            case 5:
                processSignedInt( rowNum, position, column_size, rawData );
                break;
            case 6: {   // char / string
                    byte[] _charString = new byte[column_size];
                    rawData.get( _charString );
                    try {
                        String charString = new String( _charString, "US-ASCII" );
                        // Cuts the string at the first NUL byte, e.g. 'abc' followed by two zero
                        // bytes gives 'abc'; without a NUL the whole column is kept.
                        int zeroIndex = charString.indexOf( 0 );
                        if ( -1 != zeroIndex ) {
                            charString = charString.substring( 0, zeroIndex );
                        }
                        elements[rowNum][position] = charString;
                    } catch( UnsupportedEncodingException e ) {
                        markError( rowNum, position, getFallback( "bad char/string", _charString ) );
                    }
                }
                break;
            case 7: {   // enum
                    // Enums of 1 or 2 bytes are stored as Integer; other sizes are skipped and
                    // marked as errors.
                    if ( column_size == 1 ) {
                        int enumData = rawData.get( );
                        if ( enumData < 0) enumData += AmonConstants.U8_MAX;
                        elements[rowNum][position] = enumData;
                    } else if ( column_size == 2 ) {
                        int enumData = rawData.getShort( );
                        if ( enumData < 0) enumData += AmonConstants.U16_MAX;
                        elements[rowNum][position] = enumData;
                    } else {
                        rawData.position( rawData.position( ) + column_size );
                        markError( rowNum, position, "__bad enum: size: " + column_size + "__" );
                }
            }
            break;
            case 8: {   // address family + IP address
                    // Reads 2 bytes of family and then 16 bytes of address data whichever branch
                    // runs, 18 bytes in all, regardless of column_size. A family of 2 keeps only
                    // the first 4 address bytes and discards the other 12.
                    int afType = rawData.getShort( );
                    byte[] _ipAddress;
                    if ( afType == 2 ) {
                        _ipAddress = new byte[4];
                        rawData.get( _ipAddress );
                        rawData.getInt( );
                        rawData.getInt( );
                        rawData.getInt( );
                    } else {
                        _ipAddress = new byte[16];
                        rawData.get( _ipAddress );
                    }
                    try {
                        InetAddress ipv46Address = InetAddress.getByAddress( _ipAddress );
                        elements[rowNum][position] = ipv46Address.getHostAddress( );
                    } catch( UnknownHostException e ) {
                        markError( rowNum, position, getFallback( "bad address", _ipAddress ) );
                    }
                }
                break;
            case 9: {   // byte array
                    byte[] byteArray = new byte[column_size];
                    rawData.get( byteArray );
                    elements[rowNum][position] = byteArray;
                }
                break;
            default:
                // Unknown types are skipped by their declared size, so the following columns still
                // line up.
                rawData.position( rawData.position( ) + column_size );
                markError( rowNum, position, "__unknown type: " + column_type + "__" );
        }
    }


    /**
     * Masks 1- and 2-byte reads to their unsigned range, e.g. byte 0xFF becomes 255 instead of -1.
     * 4- and 8-byte values are stored as read, into Integer and Long.
     */
    private void processUnsignedInt( int rowNum, int position, int column_size, ByteBuffer rawData ) {
        switch( column_size ) {
            case 1: {
                    int anInt = rawData.get() & 0xFF;        // 255
                    elements[rowNum][position] = anInt;
                }
                break;
            case 2: {
                    int anInt = rawData.getShort( ) & 0xFFFF;     // 65535
                    elements[rowNum][position] = anInt;
                }
                break;
            case 4: {
                    int anInt = rawData.getInt();
                    elements[rowNum][position] = anInt;
                }
                break;
            case 8: {
                    long aLong = rawData.getLong();
                    elements[rowNum][position] = aLong;
                }
                break;
            default:
                rawData.position( rawData.position( ) + column_size );
                markError( rowNum, position, "__bad unsigned int: size: " + column_size + "__" );
        }
    }

    /**
     * Keeps the sign of each read, e.g. byte 0xFF becomes -1. Values widen to Integer for 1, 2 and
     * 4 bytes, and to Long for 8.
     */
    private void processSignedInt( int rowNum, int position, int column_size, ByteBuffer rawData ) {
        switch( column_size ) {
            case 1: {
                    int anInt = rawData.get();
                    elements[rowNum][position] = anInt;
                }
                break;
            case 2: {
                    int anInt = rawData.getShort( );
                    elements[rowNum][position] = anInt;
                }
                break;
            case 4: {
                    int anInt = rawData.getInt();
                    elements[rowNum][position] = anInt;
                }
                break;
            case 8: {
                    long aLong = rawData.getLong();
                    elements[rowNum][position] = aLong;
                }
                break;
            default:
                rawData.position( rawData.position( ) + column_size );
                markError( rowNum, position, "__bad signed int: size: " + column_size + "__" );
        }
    }

    /**
     * Creates the error grid on first use with one slot per row, and creates each row's array only
     * when that row fails. It also clears the cell, so a failed cell is always null in elements.
     */
    private void markError( int rowNum, int position, String errorMessage ) {
        if ( null == errors ) errors = new String[elements.length][];
        if ( null == errors[rowNum] ) errors[rowNum] = new String[columns.size( )];
        elements[rowNum][position] = null;
        errors[rowNum][position] = errorMessage;
    }

    /**
     * Builds the prefix followed by every byte as two hex digits and a colon, e.g. 'bad address'
     * with bytes 0a 00 01 gives '__bad address: 0a:00:01:__'.
     */
    private String getFallback( String prefix, byte[] _buffer ) {
        StringBuilder sb = new StringBuilder( "__" + prefix + ": " );
        for( int i = 0; i < _buffer.length; i++ ) {
            sb.append( String.format( "%02x:", _buffer[i] ) );
        }
        sb.append( "__" );
        return sb.toString( );
    }
}
