/*
 * Chooses the AmonMapper that decodes a packet, keyed by source IP address, with a default mapper
 * for every source not listed. loadMappersFile fills the table from a text file of ip,mapper lines
 * by passing each line to updateMapper, which also handles later changes and removals.
 * writeMappersFile writes the table back out in that same form. getMapper uses the header's source
 * IP, or the datagram sender's address when that is empty, and returns mapperDefault on any miss.
 */
package com.valrorio.aos.amon;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AmonMapperStrategy {

    /**
     * Null until a file is loaded or the first source-specific entry is added; lookups treat null
     * as an empty table. Keys are stored exactly as given, untrimmed.
     */
    protected Map<String, AmonMapper> mapperBySource;
    /**
     * Returned for every unmatched source, and replaced when updateMapper gets a blank sourceIp,
     * such as from a ',mapper' line in the file.
     */
    protected AmonMapper mapperDefault = new AmonMapper( );

    public AmonMapperStrategy( ) {
        super( );
    }

    /**
     * A missing or malformed file prints its message and throws RuntimeException out of this
     * constructor.
     */
    public AmonMapperStrategy( String mappersFilename, PrintStream printStream ) {
        this( );

        loadMappersFile( mappersFilename, printStream );
    }


    /**
     * The header is dereferenced without a null check, so the packet must already have one;
     * AmonPacket.decode calls this only after AmonHeader.get succeeds.
     */
    public AmonMapper getMapper( AmonPacket amonPacket ) {
        if ( mapperBySource == null || null == amonPacket ) {
            return mapperDefault;
        } else {
            // fall back to the sender address when the header carries no source IP
            String source;
            source = amonPacket.getAmonHeader( ).getSourceIp( );
            if ( source.equals( "" ) ) {
                source = amonPacket.getDatagramPacket( ).getAddress( ).getHostAddress( );
            }
            AmonMapper amonMapper;
            amonMapper = mapperBySource.get( source );
            return ( null == amonMapper ) ? mapperDefault : amonMapper;
        }
    }

    public AmonMapper getMapper( String source ) {
        if ( null == mapperBySource ) {
            return mapperDefault;
        }

        AmonMapper amonMapper;
        amonMapper = mapperBySource.get( source );
        return ( null == amonMapper ) ? mapperDefault : amonMapper;
    }

    /**
     * A null mapperName removes the entry for sourceIp and returns the removed mapper, or null if
     * there was none. Any failure building the mapper, including a missing file, is caught and
     * replaced by a new default AmonMapper, so one bad line does not abort a file load.
     */
    public AmonMapper updateMapper(
                                    String sourceIp,
                                    String mapperName,
                                    PrintStream printStream )
        throws FileNotFoundException {
        AmonMapper amonMapper = null;
        if( null == mapperName ) {
            if ( null != mapperBySource ) {
                return mapperBySource.remove( sourceIp );
            }
            return null;
        }
        try {
            // A leading '#' gives a name that is passed, without the '#', to the single-argument
            // AmonMapper constructor; any other name is opened as a file path.
            if( mapperName.startsWith( "#" ) ) {
                amonMapper = new AmonMapper( mapperName.substring( 1 ) );
            } else {
                amonMapper = new AmonMapper( mapperName, new FileInputStream( mapperName ) );
            }
        } catch( Throwable t ) {
            amonMapper = new AmonMapper( );
            String detailMessage = t.getMessage( );
            detailMessage = ( detailMessage == null ) ? "" : ( ", " + detailMessage );
            printStream.println( "INVALID mapper name: " + mapperName +
                                ", using default mapper: [" + amonMapper.getFullName( ) + "]" +
                                detailMessage );
        }
        // Blank after trimming, such as '' or two spaces, means the default mapper.
        if( sourceIp.trim( ).equals( "" ) ) {
            mapperDefault = amonMapper;     // the fallback mapper
            printStream.println( "Using default mapper: [" + amonMapper.getFullName( ) + "]" );
        } else {
            if ( mapperBySource == null ) {
                mapperBySource = new HashMap<String, AmonMapper>( );
            }
            mapperBySource.put( sourceIp, amonMapper );
            printStream.println( "Using mapper: [" + amonMapper.getFullName( ) + "] for source [" + sourceIp + "]" );
        }
        return amonMapper;
    }


    /**
     * The header is written verbatim, so its non-blank lines need a leading '#' to be skipped on
     * reload. Entries follow in HashMap iteration order, and the default comes last as a line with
     * an empty source.
     */
    public void writeMappersFile( String mappersFilename, String header,
                                    PrintStream printStream ) {
        try ( FileWriter fw = new FileWriter( mappersFilename ) ) {
            fw.write( header );
            if ( null != mapperBySource ) {
                String sourceIp;
                for( Iterator<String> it = mapperBySource.keySet( ).iterator( ); it.hasNext( ); ) {
                    sourceIp = it.next( );
                    AmonMapper mapper;
                    mapper = mapperBySource.get( sourceIp );
                    fw.write( sourceIp + "," + mapper.getFullName( ) + "\n" );
                }
            }
            fw.write( "," + mapperDefault.getFullName( ) + "\n" );
        } catch( FileNotFoundException e ) {
            String errorMsg = "Mappers file: " + mappersFilename + " not found";
            printStream.println( errorMsg );
            throw new RuntimeException( errorMsg );
        } catch( IOException e ) {
            String errorMsg = "Mappers file: " + mappersFilename + " cannot be written";
            printStream.println( errorMsg );
            throw new RuntimeException( errorMsg );
        }
    }

    // read mappers file
    protected void loadMappersFile( String mappersFilename, PrintStream printStream ) {
        // Replaces any earlier table; mapperDefault keeps its value unless the file has a
        // ',mapper' line.
        mapperBySource = new HashMap<String, AmonMapper>( );
        BufferedReader br = null;
        try {
            InputStream cis = new FileInputStream( mappersFilename );
            br = new BufferedReader( new InputStreamReader( cis ) );
            String line;
            while( (line = br.readLine( )) != null ) {
                if( line.trim( ).length( ) == 0 || line.startsWith( "#" ) ) {
                    continue;
                }
                String[] splits;
                splits = line.split( ",", 2 );
                if( splits.length != 2 ) {
                    String errorMsg = "Wrong format (use ip,mapper or ,mapper for default): " + line;
                    printStream.println( errorMsg );
                    throw new RuntimeException( errorMsg );
                }
                updateMapper( splits[0], splits[1], printStream );
            }
            br.close( );
        } catch( FileNotFoundException e ) {
            String errorMsg = "Mappers file: " + mappersFilename + " not found";
            printStream.println( errorMsg );
            throw new RuntimeException( errorMsg );
        } catch( IOException e ) {
            String errorMsg = "Mappers file: " + mappersFilename + " cannot be read";
            printStream.println( errorMsg );
            throw new RuntimeException( errorMsg );
        } finally {
            if( br != null ) {
                try {
                    br.close( );
                } catch( IOException e ) {
                    // ignore error
                }
            }
        }
    }
}
