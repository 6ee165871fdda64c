/*
 * Builds an outgoing socket data block: the constructor copies the payload and, when packet
 * encryption applies, wraps it between a header and a trailer around bytes from encryptBytes. The
 * transport comes from the argument if it is not negative, otherwise from the session's connection
 * type, otherwise from the client default. getTransport repeats that fallback when read, and
 * describe gives a one-line summary for logs.
 */
package quarivia;

/** socket data block, optionally wrapped with packet encryption */
public class SockData{

	String address = "";
	int remotePort=0;
	byte[] buffer = null;
	String tag="";
	int length=0;
	PhoneCore client = null;
	Endpoint session = null;
	boolean rtp = false;
	int transport=-1;
	int localPort=-1;
	MediaStream codec = null;
	TcpTransport channel = null;
	TlsClient handler = null;
	TcpServerClient listener = null;
	SipMessage stats = null;

	/** describe this SockData */
	String describe(){
		// Any failure, such as a null client after the no-argument constructor, yields "SockData:
		// unknown" instead of an exception.
		try {
			String ret = "SockData: addr: " + client.formatAddress(address,remotePort)
			+ " localport: "+localPort
			+ ", data length: "+PhoneCore.formatLength(length)
			+ " transport: "+PhoneCore.transportName(transport) + " rtp: "+PhoneCore.formatRtp(rtp);
			return ret;
		} catch (Throwable e){}
		return "SockData: unknown";
	}

	/** constructor */
	public SockData(){
	}

	/** process data for sending using configured encryption */
	public SockData(PhoneCore client, String address, int remotePort, byte[] data,int length,
	  String tag,Endpoint session,boolean rtp, boolean packetEncryption,
	  int transport,int localPort,MediaStream codec,TcpTransport channel,TlsClient handler,TcpServerClient listener,SipMessage stats){
		int pos=0;

		this.length=0;
		this.remotePort=0;
		// On these early returns the buffer stays null and length stays 0, so callers must check
		// length before sending.
		if (length<1) return;
		if (remotePort<1 && packetEncryption) return;

		// For example "[::1]" becomes "::1".
		if (address!=null && address.length()>1 && address.charAt(0)=='[') address=client.trimBetween(address,"[","]"); // strip square brackets from ipv6 address
		this.address = address;
		this.remotePort = remotePort;
		this.client = client;
		this.session = session;
		this.rtp = rtp;
		this.localPort = localPort;
		this.codec = codec;
		this.channel = channel;
		this.handler = handler;
		this.listener = listener;
		this.stats = stats;
		this.tag = tag;

		if (transport>=0) this.transport=transport;
		else {
			if (session!=null) this.transport = session.getConnectionType();
			// If no session gives a transport, the field stays -1 and only the local variable
			// takes the client default, so getTransport falls back again later.
			if (this.transport>=0) transport = this.transport;
			else transport = this.client.defaultTransport;
		}
		// The 30 spare bytes cover a header of up to 6, the rtp byte, a trailer of up to 6 and the
		// terminator.
		buffer = new byte[length+30]; // make block a bit bigger for encryption mods

		if (this.client.encryptedV2 && packetEncryption) this.client.logMessage(5,"WARNING,using SockData while encv2");

		// Otherwise the payload is copied unchanged.
		if (!this.client.encryptedV2 && packetEncryption && (transport==6 || transport==7 || (transport==5 && this.client.qualityLevel>0))){
			if (PhoneCore.encVersion>=1){ // enc mode 1 with random byte
				buffer[0]=this.client.keyByte;
				// A random byte from 1 to 126 is XORed with each key, so the header differs from
				// packet to packet.
				buffer[1]=(byte)this.client.randomInRange(1,126);
				buffer[2]=(byte)(buffer[1]^this.client.key1);
				buffer[3]=(byte)(buffer[1]^this.client.key2);
				buffer[4]=(byte)(buffer[1]^this.client.key3);
				buffer[5]=(byte)(buffer[1]^this.client.key4);
				pos=6;
			} else { // enc mode 0
				buffer[0]=68;
				buffer[1]=97;
				buffer[2]=54;
				buffer[3]=65;
				pos=4;
			}
			if (rtp) buffer[pos++]=103; // g=103 for rtp
			// Payloads of 4 bytes or fewer are copied without encryption, and pos advances by the
			// count that encryptBytes returns.
			if (length>4) pos+=this.client.encryptBytes(buffer,pos,data,length,false);
			else {
				System.arraycopy(data,0,buffer,pos,length);
				pos=pos+length;
			}
			if (PhoneCore.encVersion>=1){
				buffer[pos+0]=this.client.keyByte;
				buffer[pos+1]=(byte)this.client.randomInRange(1,126);
				buffer[pos+2]=(byte)(buffer[pos+1]^this.client.key1);
				buffer[pos+3]=(byte)(buffer[pos+1]^this.client.key2);
				buffer[pos+4]=(byte)(buffer[pos+1]^this.client.key3);
				buffer[pos+5]=(byte)(buffer[pos+1]^this.client.key4);
				pos+=6;
			} else {
				buffer[pos+0]=68;
				buffer[pos+1]=97;
				buffer[pos+2]=54;
				buffer[pos+3]=65;
				pos+=4;
			}
			// With encVersion 1, rtp and n encrypted bytes, length is 6+1+n+6.
			this.length=pos;
			buffer[this.length]=0; // make zero-terminated
		} else {
			System.arraycopy(data,0,this.buffer,0,length);
			this.length=length;
		}
		return;
	}

	public int getTransport() {
		if (transport>=0) return transport;
		if (session!=null) return session.getConnectionType();
		if (client!=null) return client.defaultTransport;
		return -1;
	}

}
