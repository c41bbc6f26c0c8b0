/*
 * Holds one received UDP datagram and decodes it into a header and a sequence of AmonMessages. The
 * same byte array backs both the DatagramPacket and the ByteBuffer, so a receive into
 * getDatagramPacket() fills the buffer that decode reads. decode picks a mapper through
 * AmonMapperStrategy, then parses the messages one after another. It drops the whole packet on a
 * bad message header, but skips only the message when its body fails to decode.
 */
package com.valrorio.aos.amon;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmonPacket {

    private final static Logger logger = LoggerFactory.getLogger(AmonPacket.class);

    public final static int AMON_MAX_PACKET_SIZE = 65536;

    private DatagramPacket packet;
    private ByteBuffer data;
    private AmonMapper mapper;

    private AmonHeader amonHeader;
    private AmonMessage amonMessages[];

    public AmonPacket() {
        // 65536 bytes is enough for any UDP payload.
        byte[] _packetData = new byte[ AMON_MAX_PACKET_SIZE ];     // max packet size
        data = ByteBuffer.wrap( _packetData );
        packet = new DatagramPacket( _packetData, _packetData.length );
    }

    public void setMapper( AmonMapper mapper ) {
        this.mapper = mapper;
    }
    public AmonMapper getMapper() {
        return mapper;
    }

    public DatagramPacket getDatagramPacket() {
        return packet;
    }
    public ByteBuffer getData() {
        return data;
    }

    public AmonHeader getAmonHeader() {
        return amonHeader;
    }

    public AmonMessage[] getAmonMessages() {
        return amonMessages;
    }

    /**
     * @return true if ok, false on error, null if dropped
     */
    public Boolean decode(AmonMapperStrategy mapperStrategy) {
        // Clears results from an earlier decode so that a failed decode never exposes a stale
        // header or stale messages; the buffer position is not reset here.
        reset( );
        amonHeader = AmonHeader.get( this );
        if ( amonHeader == null ) {
            logger.error( "amon header corrupt packet from: {}",
                            this.getDatagramPacket( ).getSocketAddress( ) );
            return false;
        }
        AmonMapper amonMapper = mapperStrategy.getMapper( this );
        if ( amonMapper.isDrop( ) ) {
            logger.debug( "amon #drop from: {}", this.getDatagramPacket( ).getSocketAddress( ) );
            return null;
        }
        // Slots stay null for messages not reached when a later header check returns false.
        amonMessages = new AmonMessage[amonHeader.getMessageCount( )];
        AmonMessage amonMessage;

        // Must come before parsing, since AmonMessage.get and decode read the mapper through
        // getMapper().
        this.setMapper( amonMapper );

        for( int i = 0; i < amonHeader.getMessageCount( ); i++ ) {
            // Start of this message, used after decoding to jump exactly getTotalLength() bytes
            // ahead, whatever decode consumed and whether or not it threw.
            int position = data.position( );
            try {
                amonMessage = AmonMessage.get( this );
            } catch( Throwable t ) {
                logger.error( "message header corrupt, dropping packet: from: {} source: {}",
                                this.getDatagramPacket( ).getSocketAddress( ),
                                amonHeader.getSourceIp( ) );
                logger.error( "message header corrupt, dropping packet: {}", t.getMessage( ), t );
                return false;
            }
            // invalid message header, already logged
            if ( amonMessage == null ) {
                return false;
            }
            try {
                // decode into table
                amonMessage.decode( this );
            } catch( Throwable t ) {
                logger.error( "message decode failed, skipping message: from: {} source: {}",
                                this.getDatagramPacket( ).getSocketAddress( ),
                                amonHeader.getSourceIp( ) );
                logger.error( "message decode failed, skipping message: {}", t.getMessage( ), t );
            }
            // A message whose decode threw is still stored, with a null table.
            amonMessages[i] = amonMessage;
            data.position( position + amonMessage.getTotalLength( ) );
        }

        return true;
    }

    private void reset() {
        amonHeader = null;
        amonMessages = null;
    }
}
