/*
 * Parses one message from an AmonPacket's buffer: get reads the fixed header at the current
 * position and checks its lengths against the datagram, then decode reads the column descriptors
 * and rows into an AmonTable. get leaves the position at the end of the declared header. decode
 * must follow get on the same packet, because it continues from that position and uses the
 * packet's mapper and the lengths get stored. The table is set only when decode finishes without
 * throwing.
 */
package com.valrorio.aos.amon;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmonMessage {

    private final static Logger logger = LoggerFactory.getLogger(AmonMessage.class);

    /**
     * The header fields read in get take 1+1+2+2+2+4+2+2+8 = 24 bytes; a smaller declared header
     * length is rejected.
     */
    public final static int AMON_MESSAGE_MIN_LENGTH = 24;

    private int major_version;
    private int minor_version;
    private int header_length;
    private int total_msg_len;
    private int msg_type;
    private int msg_timestamp;
    private int column_count;
    private long msg_seq_number;

    private AmonTable table;


    private AmonMessage() {
        super( );
    }

    public int getMajorVersion() {
        return major_version;
    }

    public int getMinorVersion() {
        return minor_version;
    }

    public int getHeaderLength() {
        return header_length;
    }

    public int getTotalLength() {
        return total_msg_len;
    }

    public int getType() {
        return msg_type;
    }

    public int getTimestamp() {
        return msg_timestamp;
    }

    public int getColumnCount() {
        return column_count;
    }

    public long getSequenceNumber() {
        return msg_seq_number;
    }

    public AmonTable getTable() {
        return table;
    }

    /**
     * Returns null after logging when a length check fails, leaving the buffer position partway
     * into the header. Fields are read in the buffer's byte order.
     */
    public static AmonMessage get( AmonPacket packet ) {
        AmonMessage amonMessage = new AmonMessage();
        AmonMapper mapper = packet.getMapper( );
        // Bytes actually received, not the buffer capacity, so the check below covers only real
        // data.
        int length = packet.getDatagramPacket( ).getLength( );
        ByteBuffer data = packet.getData( );
        int position = data.position( );
        amonMessage.major_version = data.get( );
        // A negative read of an unsigned field is raised by the AmonConstants bound; the same step
        // follows each unsigned field below.
        if ( amonMessage.major_version < 0 ) amonMessage.major_version += AmonConstants.U8_MAX;
        amonMessage.minor_version = data.get( );
        if ( amonMessage.minor_version < 0 ) amonMessage.minor_version += AmonConstants.U8_MAX;
        amonMessage.header_length = data.getShort( );
        if ( amonMessage.header_length < 0 ) amonMessage.header_length += AmonConstants.U16_MAX;
        if ( amonMessage.getHeaderLength( ) < AmonMessage.AMON_MESSAGE_MIN_LENGTH ) {
            logger.error( "message: length: {}", amonMessage.getHeaderLength( ) );
            return null;
        }
        amonMessage.total_msg_len = data.getShort( );
        if ( amonMessage.total_msg_len < 0 ) amonMessage.total_msg_len += AmonConstants.U16_MAX;
        if ( amonMessage.getTotalLength( ) < amonMessage.getHeaderLength( ) ) {
            logger.error( "message: total length < header length: {} : {}",
                                                            amonMessage.getTotalLength( ),
                                                            amonMessage.getHeaderLength( ) );
            return null;
        }
        // length - position is what remains of the datagram from this message's start; a 200-byte
        // datagram with the message at offset 40 allows a total length of up to 160.
        if ( amonMessage.getTotalLength( ) > length - position ) {
            logger.error( "message: total length not matching packet length: {} : {}",
                            amonMessage.getTotalLength( ), length );
            return null;
        }
        amonMessage.msg_type = data.getShort( );
        if ( amonMessage.msg_type < 0 ) amonMessage.msg_type += AmonConstants.U16_MAX;
        amonMessage.msg_timestamp = data.getInt();
        amonMessage.column_count = data.getShort( );
        if ( amonMessage.column_count < 0 ) amonMessage.column_count += AmonConstants.U16_MAX;
        // reserved[2]
        data.get( );
        data.get( );
        amonMessage.msg_seq_number = data.getLong();
        logger.debug( "AMON message: [" );
        logger.debug( "majorVersion: {}", amonMessage.getMajorVersion( ) );
        logger.debug( "minorVersion: {}", amonMessage.getMinorVersion( ) );
        logger.debug( "headerLength: {}", amonMessage.getHeaderLength( ) );
        logger.debug( "totalLength: {}", amonMessage.getTotalLength( ) );
        logger.debug( "type: {}, {}", amonMessage.getType( ),
                                        mapper.getMessageNameForType( amonMessage.getType( ) ) );
        logger.debug( "timestamp: {}", amonMessage.getTimestamp( ) );
        logger.debug( "columnCount: {}", amonMessage.getColumnCount( ) );
        logger.debug( "sequenceNumber: {}", amonMessage.getSequenceNumber( ) );
        logger.debug( "]" );
        // Skips any header bytes beyond the 24 already read, e.g. header_length 32 skips 8.
        data.position( position + amonMessage.getHeaderLength( ) );
        return amonMessage;
    }


    /**
     * Reads one 4-byte descriptor per column, a 2-byte id then a 2-byte length, followed by the
     * rows; any inconsistency throws RuntimeException and leaves table null.
     */
    public void decode(AmonPacket packet) {
        AmonMapper mapper = packet.getMapper( );
        ByteBuffer data = packet.getData( );
        String source = packet.getAmonHeader( ).getSourceIp( );
        if( source.equals( "" ) ) {
            source = packet.getDatagramPacket( ).getAddress( ).getHostAddress( );
        }
        // Bytes left for rows after the header and descriptors: total 64, header 24 and 2 columns
        // give 64 - 24 - 8 = 32.
        int row_data_length = this.getTotalLength( ) - this.getHeaderLength( ) - ( 4 * this.getColumnCount( ) );
        if ( row_data_length < 0 ) {
            logger.error( "message: column count exceeds message length: {}, source: {}",
                                                            this.getColumnCount( ), source );
            throw new RuntimeException( "message: column count exceeds message length: " + this.getColumnCount( ) );
        }
        AmonTable table = new AmonTable( mapper, this, source );
        int row_length = 0;
        for( int c = 0; c < this.getColumnCount( ); c++ ) {
            int column_id = data.getShort( );
            if ( column_id < 0 ) column_id += AmonConstants.U16_MAX;
            int column_length = data.getShort( );
            if ( column_length < 0 ) column_length += AmonConstants.U16_MAX;
            row_length += column_length;
            // create column
            AmonColumn amonColumn = new AmonColumn( mapper, column_id, column_length, c, source );
            table.addColumn( amonColumn );
        }
        logger.trace( "rowLength: {}", row_length );
        logger.trace( "rowDataLength: {}", row_data_length );
        // A row_length below the column count means at least one zero-length column. With zero
        // columns, row_length is 0 and the division below would fail.
        if ( row_length <= 0 || row_length < this.getColumnCount( ) ) {
            logger.error( "message: row_length: {} for column count: {}, source: {}",
                                                            row_length, this.getColumnCount( ), source );
            throw new RuntimeException( "message: row_length: " + row_length +
                                        " for column count: " + this.getColumnCount( ) );
        }
        // Rows must fill the data exactly: 32 bytes with columns of 4 and 4 give 4 rows of 8,
        // while columns of 4 and 2 leave 32 % 6 = 2 and throw.
        if ( row_data_length % row_length != 0 ) {
            logger.error( "message: row_data_length % row_length: {}, source: {}",
                                                            row_data_length % row_length, source );
            throw new RuntimeException( "message: row_data_length % row_length: " + row_data_length % row_length );
        }
        int num_rows = row_data_length / row_length;
        logger.trace( "numRows: {}", num_rows );
        table.setRowCount( num_rows );

        for ( int r = 0; r < num_rows; r++ ) {
            table.processRow( r, data );
        }
        // Assigned last, so a failure in any row leaves getTable() null.
        this.table = table;
    }
}
