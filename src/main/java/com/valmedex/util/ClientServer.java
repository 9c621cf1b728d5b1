/*
 * Runs a line-based text protocol over two TCP connections per client: a command connection, where
 * each command line gets an "ok" or "error ..." line back, and a message connection, where the
 * server pushes notifications. The same object acts as standalone, server or client depending on
 * mode, and start() runs the matching init. When getDHParameterSpec returns a value, both
 * connections first run a Diffie-Hellman exchange and are then wrapped in a stream cipher, with
 * one key per direction. The server gives each client a unique notification id over the message
 * connection, which the client echoes on the command connection. This pairs the two connections,
 * buffers messages for a client that drops, and lets a reconnecting client take back its queued
 * messages and its LockHandler locks.
 */
package com.valmedex.util;

import com.valmedex.pub.FutureValue;
import com.valmedex.pub.Pendings;
import com.valmedex.pub.Sec;
import com.valmedex.pub.Tools;
import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.GStreamable;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.IllegalBlockingModeException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unchecked")
public class ClientServer{
    /**
     * Loaded when the class is initialised, so a missing bundle makes ClientServer itself fail to
     * load (ResourceBundle throws MissingResourceException).
     */
    public static final ResourceBundle resources = ResourceBundle.getBundle("com/valmedex/util/resources.ClientServer");
    public static String resourceString(String key){return resources.getString(key);}

    /**
     * Property key that getObjectReaderFor and getObjectWriterFor set, with toString() as its
     * value, on every reader and writer they create.
     */
    public static final String CLIENTSERVER_GS_PROPERTY = "clientServer";

    /**
     * start() dispatches on these three values; any other mode value makes start() return without
     * initialising anything.
     */
    public static final int CLIENTSERVER_MODE_STANDALONE = 0;
    public static final int CLIENTSERVER_MODE_SERVER = 1;
    public static final int CLIENTSERVER_MODE_CLIENT = 2;

    /**
     * Root of the protocol exceptions; SocketDataReceiver.run ends its connection on any of them,
     * and checkOk turns a server "error ..." answer into a ServerException carrying the text after
     * "error ".
     */
    public static class ClientServerException extends Exception{
        public ClientServerException() {super();}
        public ClientServerException(String msg) {super(msg);}
    }
    public static class ServerException extends ClientServerException{
        public ServerException(String msg) {super(msg);}}
    public static class ClientException extends ClientServerException{
        public ClientException() {super();}
        public ClientException(String msg) {super(msg);}
    }

    /**
     * Shared by the outer class and every inner thread, which reach it through
     * ClientServer.this.logger.
     */
    protected final AFLogger logger = new AFLogger("af.ClientServer","ClientServer: ");

    /**
     * Fixed at construction; getClientCount, serverShutDown and the client-side object readers and
     * writers throw Error when called in a mode they do not support.
     */
    public final int mode;
    //server fields
    private ServerSocket serverSocket;
    /**
     * Listens on serverMsgPort for the message connections that ServerMsgSocketAcceptor hands to
     * newServerMsgSocket.
     */
    private ServerSocket serverMsgSocket;
    private ServerSocketAcceptor serverCmdSocketAcceptor;
    private ServerMsgSocketAcceptor serverMsgSocketAcceptor;
    /**
     * Every server-side message socket, including ones already disconnected but kept for
     * reconnection; guarded by its own monitor, and getServerMsgSocketAr returns a snapshot of it.
     */
    private final Vector<ServerMsgSocket> serverMsgSocketAr = new Vector<>();
    /**
     * Maps each notification id to its message socket; guarded by its own monitor. The entry
     * outlives a disconnection so that tryToJoinDisconnectedClient can find it, and it is dropped
     * only by closedServerMsgSocket.
     */
    private final HashMap<String,ServerMsgSocket> 
        notificationUniqueClientIdToServerMsgSocketMap = new HashMap<>();
    /**
     * Default 15*60000 = 900000 ms; postServerMsg drops a message socket once it has been
     * disconnected longer than this.
     */
    private long maxDisconnectedClientMs = 15*60000;
    /**
     * readTimeout closes a command connection after this many ms with no IAmAlive, and treats a
     * gap of half of it between its own checks as a stall, not as silence.
     */
    private long getClientAliveTimeout()
    {
        return 30*1000;
    }

    /**
     * Polled by the acceptor loops and by every SocketDataReceiver loop; once true they exit on
     * their next timeout or read.
     */
    private boolean shuttingDown = false;
    /**
     * nClient and clientVector are changed together under the ClientServer monitor, in
     * newClientCmdSocket and clientCmdReceiverClosed.
     */
    private int nClient = 0;
    private final Vector<ClientCmdReceiver> clientVector = new Vector<>();
    /**
     * Maps each notification id to the command receiver that announced it; a second announcement
     * of the same id replaces the old receiver in clientCmdReceived.
     */
    private final HashMap<String,ClientCmdReceiver> 
    notificationUniqueClientIdToClientCmdReceiverMap = new HashMap<>();
    //client fields
    public final InetAddress serverAddress;
    /**
     * Used by the server as its listening port and by the client as the port it connects to, so
     * both sides must be built with the same pair.
     */
    public final int clientCmdPort;
    public final int serverMsgPort;
    private Socket clientCmdSocket;
    private Socket clientMsgSocket;
    private OutputStreamWriter clientCmdWriter;
    private BufferedReader clientCmdReader;
    private ClientMsgReceiver clientMsgReceiver;
    /**
     * Read by tryClientReconnection and by ClientMsgReceiver, which asks for a notification id
     * only when this is true; CLIENT_ID_IS_NO_MORE_VALID sets it back to false.
     */
    private boolean clientMustTryToReconnect = false;
    /**
     * Null until the server assigns an id; when set, a connection error schedules a reconnection
     * and the next clientInit presents this id to rejoin the old session.
     */
    private String clientNotificationUniqueClientId;
    /**
     * Set once by clientConnectionError and cleared at the end of a successful clientInit; while
     * true, imAlive sends nothing and the alive thread stops.
     */
    private boolean clientConnectionError;
    
    /**
     * Only resolves the host and stores the ports; no socket is opened until start(). A null host
     * name leaves serverAddress null, which makes ServerSocket bind to all local addresses.
     */
    public ClientServer(
        int mode,
        String serverHostName,
        int clientCmdPort,
        int serverMsgPort) throws UnknownHostException, IOException
    {
        this.mode = mode;
        this.serverAddress = 
            serverHostName != null ? InetAddress.getByName(serverHostName) : null;
        this.clientCmdPort = clientCmdPort;
        this.serverMsgPort = serverMsgPort;
    }

    private boolean startGiven = false;
    /**
     * The flag is tested and set under the monitor so that two concurrent callers cannot both
     * pass; the init itself runs outside the lock.
     */
    public void start() throws IOException, ClientException{
        synchronized(this){
            if (startGiven){throw new Error("start() called twice");}
            startGiven = true;
        }
        switch (mode){
        case CLIENTSERVER_MODE_STANDALONE: standAloneInit(); break;
        case CLIENTSERVER_MODE_SERVER: serverInit(); break;
        case CLIENTSERVER_MODE_CLIENT: clientInit(); break;
        }
    }

    public void setMaxDisconnectedClientMs(int maxDisconnectedClientMinutes){
        // The cast to long happens before the multiply so that large minute counts do not overflow
        // int: 40000 minutes gives 2400000000 ms, which is beyond the int range.
        this.maxDisconnectedClientMs = (long)maxDisconnectedClientMinutes*60000;
    }
    
	public boolean shuttingDown()
        {return shuttingDown;}

	/**
	 * Queues "quit" to every message socket, then raises shuttingDown so that the acceptors and
	 * receivers stop at their next timeout; the 5 s sleep gives the write threads and the 5 s
	 * accept timeout time to act.
	 */
	public void serverShutDown()
	{
	    if (mode!=CLIENTSERVER_MODE_SERVER){throw new Error();}
	    postServerMsg("quit");
	    shuttingDown = true;
	    try {Thread.sleep(5000);} catch (InterruptedException e) {}
	}

	/**
	 * Applied to both client sockets and to each socket the server accepts: keep-alive on, Nagle
	 * batching left on, and 60000-byte send and receive buffers.
	 */
	private void setSocketOption(Socket s) throws SocketException
	{
		s.setKeepAlive(true);
		s.setTcpNoDelay(false);
		s.setSendBufferSize(60000);
                s.setReceiveBufferSize(60000);
	}

	/**
	 * Returning null turns encryption off: initCipher then returns false and
	 * inputStream/outputStream hand back the raw streams, so both peers must agree on this value.
	 */
	protected DHParameterSpec getDHParameterSpec()
	{return null;}

        /**
         * Folds the 20-byte SHA-1 digest of the secret into a 16-byte key: byte i is XORed into
         * key[i%16], so digest bytes 16..19 are folded onto key bytes 0..3.
         */
        private byte[] getCipherKeyBytes(byte[] sharedSecret){
            //occorre comprimere il sharedSecret per ricavare la chiave di cifratura 
            byte[] sha1 = Tools.toSHA1(sharedSecret,0,sharedSecret.length);
            //mettiamo in XOR i byte della shared key sha1
            byte[] key = new byte[16];
            for (int i=0; i<sha1.length; i++)
                {key[i%key.length] ^= sha1[i];}
            return key;
        }

        /**
         * Hashes sharedSecret followed by the sender's public key, so the two directions get
         * different keys while both peers can still compute each one: our output key uses our
         * public key, and the peer's input key uses the same bytes, which it received.
         */
        private byte[] getDirectionalKeyBytes(byte[] sharedSecret, byte[] senderPublicKey){
            byte[] material = new byte[sharedSecret.length+senderPublicKey.length];
            System.arraycopy(sharedSecret, 0, material, 0, sharedSecret.length);
            System.arraycopy(senderPublicKey, 0, material, sharedSecret.length, senderPublicKey.length);
            return getCipherKeyBytes(material);
        }
        
        /**
         * Keyed by the raw socket streams that initCipher saw; inputStream and outputStream must
         * later be called with those same objects, or the lookup misses and the stream is used
         * unencrypted.
         */
        private WeakHashMap<InputStream, byte[]> inputStreamToKeyBytes = new WeakHashMap<>();
        private WeakHashMap<OutputStream, byte[]> outputStreamToKeyBytes = new WeakHashMap<>();
	/*
	 * l'inizializzazione della cifratura è possibile solo nel caso in cui uno dei 2
	 * peer crei una connessione, l'altro la accetti e poi si richiami questo metodo
	 * su entrambi gli endpoints
	 */
        protected boolean initCipher(InputStream is, OutputStream os) throws IOException
	{
		// Both ends must run this on the same connection before wrapping it, because each writes
		// its public key and then blocks reading the other's.
		DHParameterSpec dhParameterSpec = getDHParameterSpec();
		if (dhParameterSpec==null){return false;}
		DataInputStream dis = new DataInputStream(is);
		DataOutputStream dos = new DataOutputStream(os);
		FutureValue<byte[]> aKeyF = new FutureValue<byte[]>();
		FutureValue<byte[]> bKeyF = new FutureValue<byte[]>();
		FutureValue<SecretKey> secretKeyF = new FutureValue<SecretKey>();
		// Key generation runs on its own thread because createDhKey needs the peer key through
		// bKeyF, and that key arrives only after this thread has sent aKey and read the reply.
		new Thread(this+".createDhKey"){
		    @Override
		    public void run(){
		       	Sec.DH.createDhKey(dhParameterSpec,aKeyF,bKeyF,"AES",secretKeyF);
			}
		}.start();
		byte[] sharedSecret;
		byte[] aKey;
		byte[] bKey;
		try{
			// aKeyF yields the local public key, produced by the helper thread; it is sent with
			// its length as a prefix.
			aKey = aKeyF.get();
			dos.writeInt(aKey.length);
			dos.write(aKey);
			dos.flush();
		    int bKeyNBytes = dis.readInt();
		    //protezione da un DOS
		    if ((bKeyNBytes<0)||(bKeyNBytes>4000)){
                        throw new IOException("Invalid B.length");}
		    bKey = new byte[bKeyNBytes];
		    Tools.readByteArray(dis,bKey);
		    // Hands the peer key to the waiting helper thread, which then completes secretKeyF;
		    // any failure in the exchange reaches the caller as an IOException.
		    bKeyF.set(bKey);
		    sharedSecret = secretKeyF.get().getEncoded();
		}catch(Throwable e){throw new IOException(e);}
		//ogni direzione usa una chiave derivata dalla chiave pubblica del mittente
		byte[] outKeyBytes = getDirectionalKeyBytes(sharedSecret, aKey);
		byte[] inKeyBytes = getDirectionalKeyBytes(sharedSecret, bKey);
                inputStreamToKeyBytes.put(is,inKeyBytes);
                outputStreamToKeyBytes.put(os,outKeyBytes);
		//sincronizzazione finale tra i due peer
		dos.write(0);
		dos.flush();
		dis.read();
		return true;
	}
	
	/**
	 * Wraps the raw stream with the output key recorded by initCipher; if no key was recorded, it
	 * returns the stream unchanged.
	 */
	protected OutputStream outputStream(OutputStream os) throws IOException{
            byte[] keyBytes = outputStreamToKeyBytes.get(os);
            if (keyBytes==null){
                return os;
            }
            try{
                // Tries HC256 from the BouncyCastle provider "BC" with a 32-byte IV; if the
                // algorithm or provider is missing it falls back to RC4, and the peer's
                // inputStream makes the same choice only if it has the same providers.
                SecretKeySpec outKey = new SecretKeySpec(keyBytes, "HC256");
                Cipher outCipher = Cipher.getInstance("HC256", "BC");
                byte[] outIV1 = new byte[32];			
                outCipher.init(Cipher.ENCRYPT_MODE, outKey, new IvParameterSpec(outIV1));
                logger.log(Level.INFO,"using HC256 encription");
                return new CipherOutputStream(os, outCipher);
            }catch(InvalidKeyException e){
                throw new IOException(e);
            }catch(InvalidAlgorithmParameterException e){
                throw new IOException(e);
            }catch(NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException e){
                try{
                    SecretKeySpec outKey = new SecretKeySpec(keyBytes, "RC4");
                    Cipher outCipher = Cipher.getInstance("RC4");
                    outCipher.init(Cipher.ENCRYPT_MODE, outKey);
                    logger.log(Level.INFO,"using RC4 encription");
                    return new CipherOutputStream(os, outCipher);
                }catch(InvalidKeyException ee){
                    throw new IOException(ee);
                }catch(NoSuchAlgorithmException | NoSuchPaddingException ee){
                    throw new IOException("Can't setup encription");
                }
            }
	}

	/**
	 * Mirror of outputStream for the receiving side, using the input key that initCipher recorded
	 * for this stream.
	 */
	protected InputStream inputStream(InputStream is) throws IOException{
            byte[] keyBytes = inputStreamToKeyBytes.get(is);
            if (keyBytes==null){
                return is;
            }
            try{
                SecretKeySpec inKey = new SecretKeySpec(keyBytes, "HC256");
                Cipher inCipher = Cipher.getInstance("HC256", "BC");
                byte[] inIV1 = new byte[32];
                // ENCRYPT_MODE on the reading side still decrypts, because HC256 and RC4 are
                // stream ciphers that XOR data with a keystream that depends only on the key and
                // IV.
                inCipher.init(Cipher.ENCRYPT_MODE, inKey, new IvParameterSpec(inIV1));
                logger.log(Level.INFO,"using HC256 encription");
                return new CipherInputStream(is, inCipher);
            }catch(InvalidKeyException e){
                throw new IOException(e);
            }catch(InvalidAlgorithmParameterException e){
                throw new IOException(e);
            }catch(NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException e){
                try{
                    SecretKeySpec inKey = new SecretKeySpec(keyBytes, "RC4");
                    Cipher inCipher = Cipher.getInstance("RC4");
                    inCipher.init(Cipher.ENCRYPT_MODE, inKey);
                    logger.log(Level.INFO,"using RC4 encription");
                    return new CipherInputStream(is, inCipher);
                }catch(InvalidKeyException ee){
                    throw new IOException(ee);
                }catch(NoSuchAlgorithmException | NoSuchPaddingException ee){
                    throw new IOException("Can't setup encription");
                }
            }
	}

	//server methods
	protected void serverInit() throws IOException{
		// Both listeners use a backlog of 50 and the same bind address; the acceptor threads start
		// in their constructors, so the sockets must exist first.
		serverSocket = new ServerSocket(clientCmdPort,50,serverAddress);
		serverMsgSocket = new ServerSocket(serverMsgPort,50,serverAddress);
		serverCmdSocketAcceptor = new ServerSocketAcceptor();
		serverMsgSocketAcceptor = new ServerMsgSocketAcceptor();
    }

	/**
	 * Counts command connections added by newClientCmdSocket minus those removed by
	 * clientCmdReceiverClosed.
	 */
	public int getClientCount(){
            if (mode!=CLIENTSERVER_MODE_SERVER){
                throw new Error();
            }
            return nClient;
    }
    
    /**
     * Copies clientVector under the ClientServer monitor so that callers can iterate while clients
     * connect or leave.
     */
    protected synchronized ClientCmdReceiver[] getClients(){
        int n = clientVector.size();
        ClientCmdReceiver[] ar = new ClientCmdReceiver[n];
        clientVector.toArray(ar);
        return ar;
    }

    /**
     * Resets every client's IAmAlive clock, so for the next getClientAliveTimeout() ms readTimeout
     * will not close any of them.
     */
    protected void markAllClientsAsAlive(){
        for (ClientCmdReceiver client : getClients()){
            client.clientIsAlive();
        }
    }
    
    protected boolean isTheOnlyConnectedClient(ClientCmdReceiver client){
        ClientCmdReceiver[] ar = getClients();
        return ar.length == 1 && ar[0] == client;
    }
    
    /**
     * On failure the error text lists the clientId of every connected client, separated by ", ";
     * on success the client is answered "ok".
     */
    protected boolean testImTheOnlyClient(ClientCmdReceiver client) throws ServerException, IOException{
        if (!isTheOnlyConnectedClient(client)){
            ClientCmdReceiver[] ar = getClients();
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<ar.length; i++){
                if (i>0){sb.append(", ");}
                sb.append(ar[i].getClientId());
            }
            throw new ServerException(
                Locales.string("The are other connected clients: ##it=Ci sono altri client collegati: ")+sb);
        }
        return ok(client);
    }
    
	/**
	 * Handles the server-side built-in commands that processReceivedLine does not handle itself;
	 * returning false makes processReceivedLine answer that the command is unknown.
	 */
	protected boolean clientCmdReceived(ClientCmdReceiver client, String cmd) throws ServerException, IOException{
		if (cmd.equals(TESTIMTHEONLYCLIENT)){
                    return testImTheOnlyClient(client);
                }
		if (cmd.equals(PURGE_DISCONNECTED_CLIENTS)){
                    purgeDisconnectedClients(null);//null => ogni client disconnesso
                    return ok(client);
                }
		if (cmd.startsWith(NOTIFICATION_UNIQUE_CLIENT_ID)){
                    // The id follows the prefix, which ends with a space:
                    // "notificataionUniqueClientId abc" gives "abc".
                    String clientNotificationId = cmd.substring(NOTIFICATION_UNIQUE_CLIENT_ID.length());
                    ClientCmdReceiver prevClient;
                    synchronized(notificationUniqueClientIdToClientCmdReceiverMap){
                        prevClient = notificationUniqueClientIdToClientCmdReceiverMap.put(clientNotificationId, client);
                        client.clientNotificationId = clientNotificationId;
                    }
                    // A previous receiver with the same id means this client reconnected: its id
                    // is cleared first, so that its later clientCmdReceiverClosed cannot remove
                    // the new mapping, and its locks move to the new receiver before its socket is
                    // closed.
                    if (prevClient!=null){
                        prevClient.clientNotificationId = null;
                        logger.log(Level.INFO,"moving locks from "+prevClient+" to reconnected "+client.clientNotificationId+" client");
                        assignLocksToReconnectedClient(prevClient, client);
                        synchronized(this){
                            boolean b = clientVector.remove(prevClient);
                            if (!b){
                                logger.log(Level.SEVERE, "clientCmdReceived: "+cmd+", prevClient="+prevClient+", clientVector.remove() failed");
                            }
                        }
                        try{prevClient.socket.close();}catch (IOException e) {}
                        // quitReceived makes the old receiver's loop end and its atExit take the
                        // normal-close branch, which calls clientCmdReceiverClosed.
                        prevClient.quitReceived = true;
                        prevClient.clientId += " (replaced after reconnection)";
                        prevClient.atExit();
                    }else{
                        logger.log(Level.INFO,"clientCmdReceived: "+cmd+", prevClient=null");
                    }
                    return ok(client);
                }
		return false;
	}
    
        /**
         * Writes "ok" only in server mode with a real client, so the same handlers can run in
         * standalone mode with a null client; it always returns true.
         */
        protected boolean ok(ClientCmdReceiver client) throws IOException{
            if (mode==CLIENTSERVER_MODE_SERVER && client!=null){client.answer("ok");}
            return true;
        }

	/**
	 * Serialises whole broadcasts, so two posts cannot interleave their per-socket enqueues.
	 */
	private final Object postServerMsgSyncObj = new Object();
        
        /*
         * accoda il messaggio per tutti i client collegati; i client disconnessi
         * da troppo tempo vengono eliminati
         */
	protected void postServerMsg(String msg){
            // Sockets still within maxDisconnectedClientMs of their disconnection keep receiving
            // enqueued messages, which their write thread holds until a reconnection drains them
            // to the new socket.
            ArrayList<ServerMsgSocket> toForget = null;
            synchronized(postServerMsgSyncObj)
            {
                ServerMsgSocket[] smsAr = getServerMsgSocketAr();
                logger.log(Level.INFO,"posting msg to all "+smsAr.length+" clients: "+msg);
                for (int i = 0; i < smsAr.length; i++){
                    ServerMsgSocket sms = smsAr[i];
                    // With the default 900000 ms, a socket disconnected at time t is still queued
                    // for at t+900000 and dropped by a post at t+900001.
                    if (sms.disconnected
                        && System.currentTimeMillis()>sms.disconnectedFrom + maxDisconnectedClientMs)
                    {
                        if (toForget == null){
                            toForget = new ArrayList<>();
                        }
                        toForget.add(sms);
                        continue;
                    }
                    sms.write(msg+"\n");
                }
                //dopo aver pescato le vittime
                if (toForget!=null){
                    // Dropping happens after the loop, and only to the collected sockets, because
                    // disconnectedForTooMuchTime also closes the paired command receiver.
                    for (ServerMsgSocket sms : toForget){
                        sms.disconnectedForTooMuchTime();
                    }
                }
            }
	}

	/**
	 * Sends msg as one line followed by the text form of obj written under key, all as a single
	 * queued entry, so the object always arrives right after its header line; a serialisation
	 * error becomes an Error.
	 */
	protected void postServerMsg(String msg,String key,GStreamable obj){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjWriter out = ObjWriter.createInstance(baos);
            try{
                out.write(key,obj);
            }catch(GStreamException e){
                logger.log(Level.WARNING, this+".postServerMsg() cought a GStreamException",e);
                throw new Error("fatal GStreamException: see log");
            }finally{
                try{
                    out.close();
                }catch(GStreamException e){
                    logger.log(Level.WARNING, "postServerMsg: out.close()",e);
                }
            }
            postServerMsg(msg+"\n"+baos.toString());
	}

	/**
	 * The receiver's constructor runs the cipher handshake on the new socket before the client is
	 * counted and its thread started.
	 */
	protected synchronized void newClientCmdSocket(Socket s){
            try{
                ClientCmdReceiver client = new ClientCmdReceiver(s);
                nClient++;
                clientVector.add(client);
                client.start();
            }catch(IOException e){
                logger.log(Level.WARNING, this+".newClientCmdSocket() cought an IOException",e);
            }
	}
    
	/**
	 * Releases the client's locks in every LockHandler, removes it from the client list and count,
	 * and drops its id mapping, so it must run exactly once for each client that leaves.
	 */
	protected void clientCmdReceiverClosed(ClientCmdReceiver client){
            for (LockHandler lh : lockHandlerV){
                lh.clientClosed(client);
            }
            synchronized(this){
                nClient--;
                clientVector.remove(client);
            }
            String clientNotificationId = client.clientNotificationId;
            System.err.println(this+" removed client "+client+", clientNotificationId="+clientNotificationId);
            if (clientNotificationId!=null){
                synchronized(notificationUniqueClientIdToClientCmdReceiverMap){
                    notificationUniqueClientIdToClientCmdReceiverMap.remove(clientNotificationId);
            
                }
                client.clientNotificationId = null;
                logger.log(Level.INFO,"clientCmdReceiverClosed for "+clientNotificationId);
            }
	}

	private int newServerMsgSocketCount = 0;
	private TellServerIAmAliveThread tellServerIAmAliveThread;

	/**
	 * A null clientId purges every disconnected client; otherwise only those whose command
	 * receiver has that clientId.
	 */
	private void purgeDisconnectedClients(String clientId){
            System.err.println(this+"purgeDisconnectedClients: purgeDisconnectedClients( "+clientId+" )");
            //la seguente struttura ausiliaria rende la purge solo parzialmente bloccante
            HashMap<String,ServerMsgSocket> disconnectedSMSMap = new HashMap<>();
            // First pass copies the disconnected entries, so the map is not changed while forEach
            // walks it, which would throw ConcurrentModificationException.
            synchronized(notificationUniqueClientIdToServerMsgSocketMap){
                notificationUniqueClientIdToServerMsgSocketMap.forEach((id,sms1)->{
                    System.err.println(this+"purgeDisconnectedClients: id="+id+".disconnected="+sms1.disconnected);
                    if (sms1.disconnected){
                        disconnectedSMSMap.put(id, sms1);
                    }
                });
            }
            ArrayList<ServerMsgSocket> listOfSMSToPurge = new ArrayList<>();
            ArrayList<ClientCmdReceiver> listOfCRCToPurge = new ArrayList<>();
            // Second pass pairs each disconnected message socket with the command receiver
            // announced under the same id; a socket with no receiver is left in place.
            synchronized(notificationUniqueClientIdToServerMsgSocketMap){
                disconnectedSMSMap.forEach((id,sms1)->{
                    ClientCmdReceiver ccr = notificationUniqueClientIdToClientCmdReceiverMap.get(id);
                    System.err.println(this+"purgeDisconnectedClients: id="+id+" => crc.clientId="+(ccr!=null?ccr.clientId:"null"));
                    if (ccr!=null && (
                        clientId==null //clientId==null => ogni client disconnesso
                        || Tools.equal(ccr.clientId,clientId))){
                        System.err.println(this+"purgeDisconnectedClients: closing "+ccr.clientId+" unique id "+id);
                        listOfSMSToPurge.add(sms1);
                        listOfCRCToPurge.add(ccr);
                    }
                });
            }
            //una volta fuori dal synchronized si chiamano i metodi
            for (ServerMsgSocket sms : listOfSMSToPurge){
                // Called after the lock is released because both methods take other monitors
                // (serverMsgSocketAr, the ClientServer monitor and each LockHandler).
                closedServerMsgSocket(sms);
            }
            for (ClientCmdReceiver crc : listOfCRCToPurge){
                clientCmdReceiverClosed(crc);
            }
	}

	/**
	 * The counter in the name makes the thread names distinct; the constructor runs the cipher
	 * handshake and starts the read and write threads before the socket is listed.
	 */
	protected final void newServerMsgSocket(Socket s){
            synchronized(serverMsgSocketAr){//in synchronized perchè altrimenti c'è confusione nella purgeDisconnectedClients
                try{
                    ServerMsgSocket sms = new ServerMsgSocket(
                        s, toString()+"#"+(newServerMsgSocketCount++));
                    serverMsgSocketAr.add(sms);
                    newServerMsgSocketCreated(sms);
                }catch(IOException e){
                    logger.log(Level.WARNING,this+" serverMsgCmdSocket cought a getOutputStream() IOException: ",e);}
                }
	}
        
	/**
	 * Removes the socket from the list and, if it still has an id, from the id map; the SEVERE log
	 * fires when the map held a different socket for that id.
	 */
	protected final void closedServerMsgSocket(ServerMsgSocket sms){
            synchronized(serverMsgSocketAr){//in synchronized perchè altrimenti c'è confusione nella purgeDisconnectedClients
                serverMsgSocketAr.remove(sms);
            }
            String notificationUniqueClientId = sms.notificationUniqueClientId;
            if (notificationUniqueClientId!=null){
                synchronized(notificationUniqueClientIdToServerMsgSocketMap){
                    ServerMsgSocket removed = notificationUniqueClientIdToServerMsgSocketMap.remove(notificationUniqueClientId);
                    System.err.println("closedServerMsgSocket: notificationUniqueClientIdToServerMsgSocketMap.remove( "
                        +notificationUniqueClientId+" ) => "+(removed!=null?removed.hashCode()+"":"null")+": sms="+sms.hashCode());
                    if (removed!=sms){
                        logger.log(Level.SEVERE,this+" closedServerMsgSocket removed a different ServerMsgSocket for id "
                        +notificationUniqueClientId+" !!!");
                    }
                }
            }
        }
        
	/**
	 * Registers the id only if no socket has it yet; ServerMsgSocket.lineReceived keeps generating
	 * ids until this returns true.
	 */
	protected final boolean newNotificationUniqueClientId(String id, ServerMsgSocket sms){
            synchronized(notificationUniqueClientIdToServerMsgSocketMap){
                if (notificationUniqueClientIdToServerMsgSocketMap.containsKey(id)){return false;}
                notificationUniqueClientIdToServerMsgSocketMap.put(id, sms);
                System.err.println("newNotificationUniqueClientId: notificationUniqueClientIdToServerMsgSocketMap.put( "
                    +id+", "+sms.hashCode()+" )");
                return true;
            }
	}
    
	/**
	 * Points the id at the new socket before asking the old one to hand over its queue; if no old
	 * socket had the id, nothing changes and false is returned.
	 */
	protected final boolean tryToJoinDisconnectedClient(ServerMsgSocket newSMS, String id){
            ServerMsgSocket prevSMS;
            synchronized(notificationUniqueClientIdToServerMsgSocketMap){
                prevSMS = notificationUniqueClientIdToServerMsgSocketMap.get(id);
                if (prevSMS!=null){
                    notificationUniqueClientIdToServerMsgSocketMap.put(id, newSMS);
                }
            }
            if (prevSMS==null){return false;}
            try{
                return prevSMS.clientReconnected(newSMS);
            }catch(IOException e){
                return false;
            }
	}

	/**
	 * Hooks for subclasses; newServerMsgSocketCreated is called once for each accepted message
	 * socket, after it is listed.
	 */
	protected void newServerMsgClient(OutputStreamWriter writer){}
	protected void newServerMsgSocketCreated(ServerMsgSocket sms){}
	
	/**
	 * Snapshot taken under the list monitor, so postServerMsg can iterate without holding it.
	 */
	protected ServerMsgSocket[] getServerMsgSocketAr(){
            ServerMsgSocket[] msgSocketAr;
            synchronized(serverMsgSocketAr)
            {
		msgSocketAr = new ServerMsgSocket[serverMsgSocketAr.size()];
		serverMsgSocketAr.toArray(msgSocketAr);
            }
            return msgSocketAr;
	}
		
	//client methods
	protected void clientInit() throws IOException, ClientException{
		// Reset on every connect, reconnections included, so a new session's receivers treat a
		// closed socket as an error again.
		quitGiven = false;
		if (Tools.isEmpty(clientNotificationUniqueClientId)){
                    logger.log(Level.INFO,"connencting to "+serverAddress+":"+clientCmdPort);}
		// The command socket is opened first; the server pairs the two connections later by
		// notification id, not by order of arrival.
		clientCmdSocket = new Socket(serverAddress,clientCmdPort);
		clientMsgSocket = new Socket(serverAddress,serverMsgPort);
		setSocketOption(clientCmdSocket);
		setSocketOption(clientMsgSocket);
		InputStream is = clientCmdSocket.getInputStream();
		OutputStream os = clientCmdSocket.getOutputStream();
		// The message socket's handshake runs later, inside the ClientMsgReceiver constructor,
		// matching the server, which handshakes each connection in its own receiver.
		initCipher(is,os);
		clientCmdReader = new BufferedReader(new InputStreamReader(inputStream(is)));
		clientCmdWriter = new OutputStreamWriter(outputStream(os));
		// The receiver's constructor may send a command, so clientCmdReader and clientCmdWriter
		// must already be set.
		clientMsgReceiver = new ClientMsgReceiver(clientMsgSocket);//conviene farla partire dopo "cmd"
		clientMsgReceiver.start();
		if (Tools.notEmpty(clientNotificationUniqueClientId)){
                    logger.log(Level.INFO,"reconnected to "+serverAddress+":"+clientCmdPort);}
		clientPostInit();
		// Cleared last, so that a failure anywhere above leaves the previous error state in place.
		clientConnectionError = false;
	}

	/**
	 * Each connect starts a fresh alive thread; the previous one has exited, because its loop ends
	 * once clientConnectionError is set.
	 */
	protected void clientPostInit() throws IOException{
		tellServerIAmAliveThread = new TellServerIAmAliveThread(toString());//conviene farla partire dopo i sockets
		tellServerIAmAliveThread.start();
	}
	
	/**
	 * Closes both client sockets, which makes the pending reads and writes fail and drives the
	 * normal connection-error path.
	 */
	public void testClientConnectionError(){
            try {
                clientCmdSocket.close();
                clientMsgSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
	}

	/**
	 * Synchronised so that a command and its "ok" answer are never interleaved with the alive
	 * thread or the message receiver. An I/O failure marks the connection broken before it is
	 * rethrown; an error answer does not.
	 */
	protected synchronized void sendCmdToServer(String cmd) throws ServerException, IOException{
            try{
                logger.log(Level.INFO, this+" <== '"+cmd+"'");
                clientCmdWriter.write(cmd+"\n");
                clientCmdWriter.flush();
                checkOk();
            }catch(IOException e){
                clientConnectionError();
                throw e;
            }
	}

	/**
	 * The command is answered first, then the object is written and a second "ok" is expected, so
	 * the server must answer twice.
	 */
	protected synchronized void sendCmdAndGStreamableToServer(
		String cmd,String key,GStreamable gobj) throws ServerException, IOException, GStreamException{
            if (cmd!=null){sendCmdToServer(cmd);}
            writeGStreamableObjToCmdSocket(key,gobj);
            checkOk();
	}

	/**
	 * Like sendCmdAndGStreamableToServer, but reads one reply line between the object and the
	 * final "ok".
	 */
	protected synchronized String sendCmdAndGStreamableToServerAndGetALine(
		String cmd,String key,GStreamable gobj) throws ServerException, IOException, GStreamException{
            if (cmd!=null){sendCmdToServer(cmd);}
            writeGStreamableObjToCmdSocket(key,gobj);
            String line = getLineForClient();
            checkOk();
            return line;
	}

	protected synchronized Object sendCmdToServerAndGetGStreamableObj(
		String cmd,String key) throws ServerException, IOException, GStreamException
	{
		if (cmd!=null){sendCmdToServer(cmd);}
		return getGStreamableObjFromCmdSocket(key);
	}

	protected synchronized void sendCmdToServerAndReadGStreamableObj(
		String cmd,String key,GStreamable gsObj) throws ServerException, IOException, GStreamException
	{
		if (cmd!=null){sendCmdToServer(cmd);}
		readGStreamableObjFromCmdSocket(key,gsObj);
	}

	/**
	 * Command words; those ending in a space are prefixes followed by a value, and a bare prefix
	 * sent on its own line must still match exactly, since the server compares whole lines with
	 * equals.
	 */
	public static final String QUIT = "quit";
	public static final String CLIENTID = "clientId ";
    public static final String IMALIVE = "IAmAlive";
	public static final String TESTIMTHEONLYCLIENT = "testImTheOnlyClient";
	/**
	 * The spelling is part of the protocol: client and server must use this exact string.
	 */
	public static final String NOTIFICATION_UNIQUE_CLIENT_ID = "notificataionUniqueClientId ";
    public static final String CLIENT_ID_IS_NO_MORE_VALID = "clientIdIsNoMoreValid ";
    public static final String PURGE_DISCONNECTED_CLIENTS = "purgeDisconnectedClients ";
    
	/**
	 * Returns false without writing once quit or a connection error has happened, which stops the
	 * alive thread's loop.
	 */
	private synchronized boolean imAlive() throws ServerException, IOException{
            if (quitGiven || clientConnectionError){return false;}
            clientCmdWriter.write(IMALIVE+"\n");
            clientCmdWriter.flush();
            checkOk();
            return true;
	}

	protected synchronized String getLineForClient() throws ServerException, IOException{
		return clientCmdReader.readLine();
	}

	/**
	 * A closed stream gives IOException("closed"); an "error foo" line gives
	 * ServerException("foo"); any other non-ok line is passed on whole.
	 */
	protected synchronized void checkOk() throws ServerException, IOException{
            String ans = clientCmdReader.readLine();
            if (ans==null){throw new IOException("closed");}
            if (!ans.equals("ok")){
                logger.log(Level.INFO, "ans="+ans);
                throw new ServerException(ans.startsWith("error ") ? ans.substring("error ".length()) : ans);
            }
	}

	private boolean quitGiven = false;
	/**
	 * quitGiven is set first so that the message receiver's atExit, triggered by the close, is not
	 * taken for a connection error; the interrupt cuts the alive thread's 10 s sleep.
	 */
	public void quit() throws ServerException, IOException{
            quitGiven = true;
            clientMsgReceiver.close();
            sendCmdToServer(QUIT);
            tellServerIAmAliveThread.interrupt();
	}

	/**
	 * Calling it on the server throws Error, and standalone mode skips the check; a client gets a
	 * ServerException for other clients and for I/O failures.
	 */
	public void testImTheOnlyClient() throws ServerException{
            if (mode==CLIENTSERVER_MODE_SERVER){throw new Error();}
            if (mode!=CLIENTSERVER_MODE_CLIENT){return;}
            try{
                sendCmdToServer(TESTIMTHEONLYCLIENT);
            }catch(IOException e){
                logger.log(Level.WARNING, "TESTIMTHEONLYCLIENT exception", e);
                throw new ServerException(e.getMessage());
            }
    }
    
    /**
     * The server purges directly, a client asks the server to do it, and standalone mode does
     * nothing.
     */
    public void requestPurgeDisconnectedClients() throws ServerException{
        try{
            switch(mode){
            case CLIENTSERVER_MODE_SERVER:
                purgeDisconnectedClients(null);
                break;
            case CLIENTSERVER_MODE_CLIENT:
                sendCmdToServer(PURGE_DISCONNECTED_CLIENTS);
                break;
            }
        }catch(IOException e){
            e.printStackTrace();
            throw new ServerException(e.getMessage());
    	}
    }
	/*
	 * il client può fare un override di questo metodo per elaborare 
	 * i messaggi ricevuti dal server
	 */
	protected boolean msgReceivedFromServer(String cmd) throws ClientException, IOException{return false;}

    /**
     * The reader reads the object straight from the command stream, so it must come right after
     * the answer that announced it.
     */
    private synchronized void readGStreamableObjFromCmdSocket(String key, GStreamable gsObj) throws GStreamException{
            if (mode!=CLIENTSERVER_MODE_CLIENT){throw new Error("invalid mode");}
            ObjReader r = getObjectReaderFor(clientCmdReader);
            r.parseSingleObjectAndClose(key,gsObj);
	}
			
	private synchronized Object getGStreamableObjFromCmdSocket(String key) throws GStreamException, IOException{
            if (mode!=CLIENTSERVER_MODE_CLIENT){throw new Error("invalid mode");}
            ObjReader r = getObjectReaderFor(clientCmdReader);
            return r.getSingleObjectAndClose(key);
	}
	
	/**
	 * The flush is needed because the object writer writes through the buffered clientCmdWriter.
	 */
	private void writeGStreamableObjToCmdSocket(String key, GStreamable gobj) throws GStreamException, IOException{
            if (mode!=CLIENTSERVER_MODE_CLIENT){throw new Error("invalid mode");}
            ObjWriter w = getObjectWriterFor(clientCmdWriter);
            w.writeSingleObjectWithTypeAndClose(key,gobj);
            clientCmdWriter.flush();
	}
	
	/**
	 * Reads from the message receiver's stream, so it is meant to be called while that receiver is
	 * processing the line that precedes the object.
	 */
	public Object getGStreamableObjFromMsgSocket(String key) throws GStreamException, IOException{
            if (mode!=CLIENTSERVER_MODE_CLIENT){throw new Error("invalid mode");}
            return clientMsgReceiver.getGStreamableObj(key);
	}
	
	//stand alone methods
	protected void standAloneInit(){}

    /**
     * Must be set before start() for the client to ask for a notification id; without an id no
     * reconnection is ever scheduled.
     */
    public final void setClientMustTryToReconnect(boolean clientMustTryToReconnect){
        this.clientMustTryToReconnect = clientMustTryToReconnect;
    }

    /**
     * Runs only once per broken connection: later calls see the flag and return. The retry is
     * handed to Pendings with a 10000 ms argument, and only when the server has assigned an id.
     */
    private synchronized void clientConnectionError(){
        if (!clientConnectionError){
            try {
                clientCmdSocket.close();
            } catch (IOException e) {}
            try {
                clientMsgSocket.close();
            } catch (IOException e) {}
            clientConnectionError = true;
            //propaga ai meccanismi che tentano periodicamente di reconnetter
            if (clientNotificationUniqueClientId!=null){
                Pendings.addAction(()->tryClientReconnection(),10000,true);}
        }
    }

    /**
     * Gives up for good when reconnection was turned off, and on a ClientException, such as the
     * server rejecting the old id; an I/O failure hands a new retry to Pendings with a 30000 ms
     * argument.
     */
    private void tryClientReconnection(){
        if (!clientMustTryToReconnect){return;}
        try{
            clientInit();
            logger.log(Level.INFO, "reconnection successfull");
        }catch(IOException e){
            Pendings.addAction(()->tryClientReconnection(),30000,true);
        }catch(ClientException e){
            logger.log(Level.WARNING, "reconnection failed",e);
        }
    }

    /**
     * Server side of one message connection. A write thread sends queued lines, and a read thread
     * handles id requests and "quit". When a client with an id disconnects, the queue is kept and
     * later moved to its reconnected socket.
     */
    protected class ServerMsgSocket {
        final Socket socket;
        protected final OutputStream os;
        private OutputStreamWriter writer;
        private BufferedReader reader;
        protected boolean writeError = false;
		final String name;
		/**
		 * Deque so that the write thread can put back, in order, lines it took but could not send.
		 */
		private final LinkedBlockingDeque<String> msgToWriteQueue = new LinkedBlockingDeque<>();
        private final ReadThread readThread;
        private final WriteThread writeThread;
        
        private String notificationUniqueClientId;
        private long disconnectedFrom;
        private boolean disconnected;
        
        /**
         * The 1 s read timeout lets the read thread notice writeError or a closed reader between
         * lines.
         */
        public ServerMsgSocket(Socket s, String name) throws IOException{
            this.name = name;
            socket = s;
            s.setSoTimeout(1000);
            InputStream is0 = s.getInputStream();
            OutputStream os0 = s.getOutputStream();
            initCipher(is0,os0);
            os = outputStream(os0);
            writer = new OutputStreamWriter(os);
            reader = new BufferedReader(new InputStreamReader(inputStream(is0)));
            readThread = new ReadThread();
            readThread.start();
            writeThread = new WriteThread();
            writeThread.start();
        }

		/**
		 * Only enqueues; the write thread does the network I/O, so callers never block on a slow
		 * client.
		 */
		public void write(String msg){
                        try{
                            this.msgToWriteQueue.put(msg);
                        }catch(InterruptedException  e){
                            throw new Error(e);
                        }
		}

                /**
                 * Rechecks at least once a second and stops when the queue is empty or the thread
                 * is interrupted.
                 */
                public void waitMsgToWriteQueueIsEmpty(){
                    for(;;){
                        if (msgToWriteQueue.isEmpty()){break;}
                        try{
                            synchronized(msgToWriteQueue){
                                msgToWriteQueue.wait(1000);
                            }
                        }catch(InterruptedException  e){
                            break;
                        }
                    }
                }
		
        @Override
		public String toString(){return "ServerMsgSocket-"+socket.getInetAddress().getHostName()+":"+socket.getPort();}

        protected void lineReceived(String line){
            switch (line){
            // The exact bare prefix is a request for a new id; any line that only starts with it
            // carries an old id to rejoin.
            case NOTIFICATION_UNIQUE_CLIENT_ID:
                do{
                    notificationUniqueClientId = Tools.generateUniqueId(30);
                    System.err.println("generato notificationUniqueClientId="+notificationUniqueClientId);
                    //dobbiamo essere sicuri che l'ID non sia già stato utilizzato da un altro client
                }while(!newNotificationUniqueClientId(notificationUniqueClientId, this));
                try{
                    // The new id is written directly rather than queued, so the client receives it
                    // even ahead of broadcasts already waiting in the queue.
                    writer.write(NOTIFICATION_UNIQUE_CLIENT_ID+notificationUniqueClientId+"\n");
                    writer.flush();
                }catch(IOException e){
                    ClientServer.this.logger.log(Level.WARNING,this+" cought an IOException",e);
                    disconnected();
                    writeError = true;
                }
                break;
            default:
                if (line.startsWith(NOTIFICATION_UNIQUE_CLIENT_ID)){
                    notificationUniqueClientId = 
                        line.substring(NOTIFICATION_UNIQUE_CLIENT_ID.length());
                    // When the old session is gone, the client is told its id is no longer valid,
                    // the notice is allowed to drain, and this socket is closed and stopped.
                    if (!tryToJoinDisconnectedClient(this, notificationUniqueClientId)){
                        ClientServer.this.logger.log(Level.WARNING, this+" can't join previous client session "
                        +notificationUniqueClientId);
                        write(CLIENT_ID_IS_NO_MORE_VALID+"\n");
                        waitMsgToWriteQueueIsEmpty();
                        closedServerMsgSocket(this);
                        writeError = true;
                    }
                    else{
                        System.err.println("tryToJoinDisconnectedClient successfull");
                    }
                }
                break;
            }
        }

        /**
         * Called from both threads, so the flag makes it run once. A socket with an id is kept and
         * timestamped for reconnection; one without is removed at once. Nulling reader is what
         * tells both threads to stop.
         */
        private synchronized void disconnected(){
            if (disconnected){return;}//può essere chiamato sia dal ReadThread che dal WriteThread
            if (notificationUniqueClientId!=null){
                disconnectedFrom = System.currentTimeMillis();
            }else{
                closedServerMsgSocket(this);
            }
            disconnected = true;
            if (reader!=null){
                try{
                    reader.close();
                    socket.close();
                }catch(IOException e){
                }finally{
                    reader = null;
                }
            }
        }

        /**
         * Called by postServerMsg once the reconnection window has passed; it removes this socket
         * and also ends the command receiver that announced the same id.
         */
        void disconnectedForTooMuchTime(){
            String id = notificationUniqueClientId;
            ClientCmdReceiver ccr;
            synchronized(notificationUniqueClientIdToClientCmdReceiverMap){
                ccr = id!=null ? notificationUniqueClientIdToClientCmdReceiverMap.get(id) : null;
            }
            closedServerMsgSocket(this);
            if (ccr!=null){clientCmdReceiverClosed(ccr);}
        }
        
        /**
         * Moves every message still waiting here to the new socket, keeping their order; the id is
         * cleared first, so closedServerMsgSocket removes this socket from the list but leaves the
         * id mapped to newSMS.
         */
        private boolean clientReconnected(ServerMsgSocket newSMS) throws IOException{
            int bufferedMsgCount = msgToWriteQueue.drainTo(newSMS.msgToWriteQueue);
            System.err.println("client reconnected: bufferedMsgCount="+bufferedMsgCount);
            notificationUniqueClientId = null;//in questo modo 
            //la closedServerMsgSocket() non rimuove il ServerMsgSocket che ha fatto reconnection.
            closedServerMsgSocket(this);
            return true;
        }

        private class ReadThread extends Thread{
            public ReadThread(){
                super(name+"-read");
                setDaemon(true);
            }

            @Override
			public void run(){
	            try{
	            	// Loops until a write error or a disconnection; read timeouts are caught
	            	// below, which is how these flags get rechecked.
	            	while (!writeError && reader!=null){
	           			try{
	           				String line = reader.readLine();
                            ClientServer.this.logger.log(Level.INFO,"ServerMsgSocket received "+line);
	           				// End of stream means the client went away without "quit", so the
	           				// socket is kept for reconnection when it has an id.
	           				if (line==null){disconnected();return;}
	           				if (line.equals(QUIT)){closedServerMsgSocket(ServerMsgSocket.this);return;}
	           				lineReceived(line);
	           			}catch (SocketTimeoutException e){
	           			}catch (ClosedChannelException e){
                            ClientServer.this.logger.log(Level.WARNING, this+" closed",e);
                            return;
	           			}catch (IOException e){
                            ClientServer.this.logger.log(Level.WARNING, this+" cought an IOException",e);
                            return;
	           			}
	            	}
	            }finally{
                    System.err.println(ServerMsgSocket.this+": ReadThread:run ended");
                    if (reader!=null){
                        disconnected();
                    }
	            }
            }
        }//ReadThread

        /**
         * Sends queued lines, batching whatever is already waiting into one flush.
         */
        private class WriteThread extends Thread{
            public WriteThread(){
                super(name+"-write");
                setDaemon(true);
            }

            @Override
			public void run(){
	            try{
                    for (;;){
                    	try{
                            String msg = msgToWriteQueue.take();
                            // After a disconnection the taken message is put back at the head, so
                            // it stays first for a later drain to the reconnected socket.
                            if (reader==null){
                                msgToWriteQueue.putFirst(msg);
                                return;
                            }
                    		// Counts the lines queued behind msg at this moment; e.g. msg plus 2
                    		// waiting gives a batch of 3 written with one flush.
                    		int moreCount = msgToWriteQueue.size();
                                ArrayList<String> aList = null;
                                try{

                    			if (moreCount==0){
                                    writer.write(msg);
                    			}else{
                                    aList = new ArrayList<String>(moreCount+1);
                                    aList.add(msg);
	                    			msgToWriteQueue.drainTo(aList,moreCount);
	                    			for (String m : aList){writer.write(m);}
                    			}
                            	writer.flush();
                            }catch (IOException e){
                                ClientServer.this.logger.log(Level.WARNING, 
                                    ServerMsgSocket.this+" was disconnected while writing a message.",e);
                                // Only a socket with an id keeps unsent lines; they are pushed
                                // back from last to first, so [a,b,c] returns to the head as
                                // a,b,c.
                                if (notificationUniqueClientId!=null){
                                    if (moreCount==0){
                                        msgToWriteQueue.putFirst(msg);
                                    }else{
                                        int n = aList.size();
                                        for (int i=n-1; i>=0; i--){
                                            msgToWriteQueue.putFirst(aList.get(i));
                                        }
                                    }
                                }
                                disconnected();
                                writeError = true;
                                return;
                            }
                    	}catch(InterruptedException e){return;}
                    }
	            }finally{
		            // The writer is closed on every exit path, including interruption.
		            try{writer.close();}catch (IOException e){}
	            	finally{writer = null;}
	            }
            }
        }//WriteThread
    }//ServerMsgSocket

	/**
	 * Base thread for one receiving end of a connection: it handshakes, wraps the streams, then
	 * reads lines and passes each to processReceivedLine until end of stream, an error or
	 * shutdown, and always finishes with atExit.
	 */
	public abstract class SocketDataReceiver extends Thread {
            protected final Socket socket;
            protected final InputStream inputStream;
            protected final BufferedReader reader;
            protected final OutputStream outputStream;
            protected final OutputStreamWriter writer;
            
            private boolean closed = false;
            public SocketDataReceiver(Socket s) throws IOException{
                super("SocketDataReceiver: port"+s.getPort());
                // The 2 s read timeout drives readTimeout and the shuttingDown checks.
                s.setSoTimeout(2000);
                s.setKeepAlive(true);
                socket = s;
                InputStream is = s.getInputStream();
                OutputStream os = s.getOutputStream();
                // Each end must call initCipher on the same connection, so this constructor pairs
                // with ServerMsgSocket on the server and with ClientCmdReceiver on the client.
                initCipher(is,os);
                inputStream = ClientServer.this.inputStream(is);
                reader = new BufferedReader(new InputStreamReader(inputStream));
                outputStream = ClientServer.this.outputStream(os);
                writer = new OutputStreamWriter(outputStream);
            }

            public boolean shuttingDown() {
                return ClientServer.this.shuttingDown();
            }

            @Override
            public void run(){
                atStart();
                String line = null;
                try{
                    for (;;){
                        if (shuttingDown()){return;}
                        try{
                            // Set before reading so that a failure during the read is logged with
                            // this placeholder, not with the previous command.
                            line = "<waiting line>";
                            line = reader.readLine();
                            // End of stream is turned into an IOException so it ends the loop
                            // through the same path as other I/O failures.
                            if (line==null){throw new IOException("received null");}
                            logLineReceived(line);
                            processReceivedLine(line);
                            writer.flush();
                        }catch (SocketTimeoutException e){
                            if (!socket.isConnected()){
                                ClientServer.this.logger.log(Level.WARNING, this+" seams to be not connected");
                                return;
                            }
                            // A timeout is not an error: the loop continues after the subclass's
                            // periodic check.
                            readTimeout();
                        }catch (ClosedChannelException e){
                            ClientServer.this.logger.log(Level.WARNING, this+" socket closed",e);
                            return;
                        }catch (IOException e){
                            ClientServer.this.logger.log(Level.WARNING, this+" cought an IOException processing command '"+line+"'",e);
                            return;
                        }catch (ClientServerException e){
                            ClientServer.this.logger.log(Level.WARNING, 
                                    this+resources.getString("_cought_a_ClientServerException_processing_command_'")+line+"'",e);
                            return;
                        }
                    }//fine for()
                }finally{
                    try{
                        // However the loop ends, the socket is closed, closed is set and atExit
                        // runs, in that order.
                        synchronized(this){
                            socket.close();
                        }
                    }
                    catch (IOException e) {}
                    closed = true;
                    atExit();
                }
            }//run()
        
            public boolean isClosed(){return closed;}
            protected void logLineReceived(String line){
                if (line!=null){
	                ClientServer.this.logger.log(Level.INFO, this+" ==> '"+line+"'");
                }
            }
            protected void readTimeout(){}
            protected abstract void processReceivedLine(String line) throws IOException, ClientServerException;
            protected void atStart(){}
            protected void atExit(){}

            /**
             * Answers other than "ok" are logged; each answer is one line, flushed at once.
             */
            public void answer(String ans) throws IOException{
                if (!ans.equals("ok")){
                    ClientServer.this.logger.log(Level.INFO, this+": <== '"+ans+"'");
                }
                this.writer.write(ans+"\n");
                this.writer.flush();
            }
            
            /**
             * Parses one object under key directly from this connection's reader.
             */
            public Object getGStreamableObj(String key) throws GStreamException, IOException{
                ObjReader r = ClientServer.this.getObjectReaderFor(reader);
                return r.getSingleObjectAndClose(key);
            }
            
            public void writeGStreamableObj(String key, GStreamable obj) throws GStreamException, IOException{
                writeGStreamableObj(key, obj, true);
            }
            
            /**
             * writeType chooses whether the object's type is written with it; the reader on the
             * other end must expect the same form.
             */
            public void writeGStreamableObj(String key, GStreamable obj, boolean writeType) throws GStreamException, IOException{
                ObjWriter w = ClientServer.this.getObjectWriterFor(writer);
                if (writeType){
                    w.writeSingleObjectWithTypeAndClose(key, obj);
                }else{
                    w.writeSingleObjectAndClose(key, obj);}
                writer.flush();
            }

        public InetAddress getRemoteAddress(){
            return socket.getInetAddress();
        }
    }//SocketDataReceiver
    
    /**
     * Server side of one client's command connection: it answers the protocol's own commands
     * itself and passes the others to clientCmdReceived.
     */
    public class ClientCmdReceiver extends SocketDataReceiver{
    	/**
    	 * Starts at creation time, so a new client has getClientAliveTimeout() ms to send its
    	 * first IAmAlive.
    	 */
    	private long lastIAmAliveTime = System.currentTimeMillis();
                
        private String clientNotificationId;
        private boolean quitReceived = false;
        /**
         * Replaced by the value of a "clientId " command; used in logs and to pick which
         * disconnected clients to purge.
         */
        protected String clientId = resources.getString("noClientId");
        //serve per mantenre proprietà aggiuntive del client
    	public final Map properties = new HashMap();

        public ClientCmdReceiver(Socket s) throws IOException{
            super(s);
        }
        
        @Override
        public boolean shuttingDown() {
            return super.shuttingDown() || quitReceived;
        }

        /**
         * A clean quit releases the client at once. An unexpected drop only stops the paired
         * message socket, which then keeps the session for reconnection, so this receiver stays
         * listed until it is replaced or purged.
         */
        @Override
        protected void atExit(){
            if (quitReceived){
                clientCmdReceiverClosed(this);
                ClientServer.this.logger.log(Level.INFO, this+": disconnected");
            }else{
                ClientServer.this.logger.log(Level.WARNING, this+": disconnected unexpectedly");
                ServerMsgSocket sms = notificationUniqueClientIdToServerMsgSocketMap.get(clientNotificationId);
                if (sms!=null){
                    sms.writeError = true;
                    System.err.println(sms+": sms.writeError = true");
                }else{
                    System.err.println("ServerMsgSocket non trovato per clientId="+clientNotificationId);
                }
            }
        }
        @Override
        public String toString(){return ClientServer.this+"-"+clientId;}
        public void quit(){quitReceived = true;}

        private long lastTimeoutCheckTime = 0;
        /**
         * Runs about every 2 s. A gap over half the timeout since the last check is taken as a
         * stall or clock jump and the client is counted as alive; otherwise 30000 ms with no
         * IAmAlive closes the socket.
         */
        @Override
        protected void readTimeout(){
            long timeoutCheckTime = System.currentTimeMillis();
            try{
                // Example: last IAmAlive at 100000, checks at 130000 and 132000; the 2000 ms gap
                // is under 15000, and 132000-100000 is over 30000, so the socket is closed.
                if (timeoutCheckTime > lastTimeoutCheckTime + getClientAliveTimeout()/2){
                    if (lastTimeoutCheckTime!=0){
                        ClientServer.this.logger.log(Level.INFO,"Client "+this+" is assumed to be alive for probable time advance");
                    }
                    clientIsAlive();
                }
                else if (timeoutCheckTime - lastIAmAliveTime > getClientAliveTimeout()){
                    ClientServer.this.logger.log(Level.WARNING,"Client "+this+" is no more alive, closing socket");
                    try {socket.close();} catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }finally{
                // Updated even when the socket was closed, so every call measures its gap from the
                // previous check.
                lastTimeoutCheckTime = timeoutCheckTime;
            }
        }

    	public void clientIsAlive(){
   		    lastIAmAliveTime = System.currentTimeMillis();
    	}

	    @Override
        protected void logLineReceived(String line){
            if (line!=null && !line.equals(IMALIVE)){
                super.logLineReceived(line);
            }
        }
    
	    @Override
        protected void processReceivedLine(String cmd) throws IOException, ClientException{
            if (cmd.equals(QUIT)){
                answer("ok");
                quit();
            }else
            if (cmd.startsWith(CLIENTID)){
                // The name is taken as-is after the prefix and immediately used to purge
                // disconnected sessions with that name.
                clientId = cmd.substring(CLIENTID.length());
                purgeDisconnectedClients(clientId);//elimina eventuali client disconnessi con lo stesso clientId
                answer("ok");
                ClientServer.this.logger.log(Level.INFO, this+": connected");
            }
            else if (cmd.equals(IMALIVE)){
                clientIsAlive();
                answer("ok");
            }else{
                try{
                    // Any ServerException thrown by a handler is sent back as an "error ..." line
                    // instead of ending the connection.
                    if (!clientCmdReceived(this,cmd)){
                        answer("error "+resources.getString("command")+" '"+cmd+"' "+resources.getString("non riconosciuto"));
    	            }
        		}catch(ServerException e){
                    answer("error "+e.getMessage());
                }
            }
        }
        
        public String getClientId(){
            return clientId;
        }
        
    }//ClientCmdReceiver
	
    /**
     * Client side of the message connection: it presents or requests a notification id, relays the
     * assigned id on the command connection, and passes other server lines to
     * msgReceivedFromServer.
     */
    public class ClientMsgReceiver extends SocketDataReceiver{

        public ClientMsgReceiver(Socket s) throws IOException, ClientException{
            super(s);
            // A known id means this is a reconnection: it is sent on the message socket to rejoin
            // the old queue and on the command socket to move locks to the new command receiver.
            if (clientNotificationUniqueClientId!=null){
                writer.write(NOTIFICATION_UNIQUE_CLIENT_ID+clientNotificationUniqueClientId+"\n");
                try{
                    sendCmdToServer(NOTIFICATION_UNIQUE_CLIENT_ID+clientNotificationUniqueClientId);
                }catch(ServerException e){
                    throw new ClientException("Can't resend clientNotificationUniqueClientId to server");
                }
                ClientServer.this.logger.log(Level.INFO, "ClientMsgReceiver(): sendCmdToServer "
                        +NOTIFICATION_UNIQUE_CLIENT_ID+clientNotificationUniqueClientId);
            }
            else if (clientMustTryToReconnect){
                // The bare prefix asks the server for a new id; with reconnection off nothing is
                // sent and the client never gets an id.
                writer.write(NOTIFICATION_UNIQUE_CLIENT_ID+"\n");
            }
            writer.flush();
        }
        
    	@Override
        protected void processReceivedLine(String line) throws ClientException, IOException{
            System.out.println("received from server: "+line);
            if (line!=null){
                // The assigned id is stored and echoed on the command connection; the line is not
                // passed to msgReceivedFromServer.
                if (line.startsWith(NOTIFICATION_UNIQUE_CLIENT_ID)){
                    clientNotificationUniqueClientId = line.substring(NOTIFICATION_UNIQUE_CLIENT_ID.length());
                    System.err.println("notificationUniqueClientId="+clientNotificationUniqueClientId);
                    try{
                        sendCmdToServer(NOTIFICATION_UNIQUE_CLIENT_ID+clientNotificationUniqueClientId);
                    }catch(ServerException e){
                        e.printStackTrace();
                        throw new ClientException("Can't resend clientNotificationUniqueClientId to server");
                    }
                    return;
                }
                // After this line no reconnection is tried; the line is still passed to
                // msgReceivedFromServer.
                if (line.startsWith(CLIENT_ID_IS_NO_MORE_VALID)){
                    clientMustTryToReconnect = false;
                    ClientServer.this.logger.log(Level.WARNING,
                        CLIENT_ID_IS_NO_MORE_VALID+": no more reconnection will be tried");
                    clientIdIsNoMoreValid();
                }
                msgReceivedFromServer(line);
            }
    	}

	    /**
	     * Sends "quit" on the message connection, which makes the server's read thread close that
	     * socket; write errors are ignored.
	     */
	    protected void close(){try{answer(QUIT);}catch (IOException e){}}

        @Override
	    public String toString(){return ClientServer.this+"\\Client";}

    	/**
    	 * An end not caused by quit() marks the connection broken, which closes both sockets and
    	 * may schedule a reconnection.
    	 */
    	@Override
        protected void atExit(){
            super.atExit();
            if (!quitGiven){
                clientConnectionError();
            }
        }
    }//ClientMsgReceiver

    /**
	 * invia periodicamente al server il comando IAmAlive e ne attende la conferma
	 */
    private class TellServerIAmAliveThread extends Thread
    {	private boolean lastWasError;
		/**
		 * A daemon thread, so it never keeps the JVM alive.
		 */
		public TellServerIAmAliveThread(String desc)
		{	super(desc);
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
			logger.log(Level.WARNING,"TellServerIAmAliveThread "+getName()+" started");
		}

		/**
		 * Sends IAmAlive about every 10 s, well inside the server's 30 s limit; the first failure
		 * marks the connection broken and ends the thread, since each reconnection starts a new
		 * one.
		 */
		@Override
        public void run()
		{	while (!quitGiven && !clientConnectionError)
			{	try{
	   				if (imAlive()){
        				lastWasError = false;
	   				}
    			}catch(IOException | ServerException e)
	            {	if (!quitGiven && !lastWasError){AFLogger.genericExceptionLog(e);}
	   				lastWasError = true;
    				clientConnectionError();
    				break;
    			}
		   		// An interrupt, e.g. from quit(), only shortens the sleep; the loop condition
		   		// decides whether to continue.
		   		try{sleep(10000);}
		   		catch (InterruptedException e) {}
			}
			logger.log(Level.WARNING,"TellServerIAmAliveThread "+getName()+" exited");
        }
    }//TellServerIAmAliveThread
		
    /**
     * Hook called when the server rejects the stored notification id.
     */
    protected void clientIdIsNoMoreValid(){}

    @Override
    public String toString(){
        // Also used as the CLIENTSERVER_GS_PROPERTY value and as a prefix in many log lines.
        return Utility.simpleClassName(getClass().getName());
    }

    /**
     * Logs at WARNING, passing the name Utility.getCallingMethod(0) returns as the log source.
     */
    protected void log(String msg, Throwable e){
        String source = Utility.getCallingMethod(0);
        logger.log(Level.WARNING, source, msg, e);
    }

    /**
     * The property lets the objects being read see which ClientServer they came through.
     */
    protected ObjReader getObjectReaderFor(Reader reader){
        ObjReader r = ObjReader.createInstance(reader);
        r.properties.setProperty(CLIENTSERVER_GS_PROPERTY, toString());
        return r;
    }

    protected ObjWriter getObjectWriterFor(OutputStreamWriter writer){
        ObjWriter w = ObjWriter.createInstance(writer);
        w.properties.setProperty(CLIENTSERVER_GS_PROPERTY, toString());
        return w;
    }

    /**
     * Accept loop for one listening socket; the thread starts inside the constructor, so the
     * listening socket must exist before an acceptor is built.
     */
    protected abstract class SocketAcceptor extends Thread{
        protected final ServerSocket acceptingSocket;
        protected final String socketName;

        protected SocketAcceptor(ServerSocket acceptingSocket, String socketName){
            super("SocketAcceptor-"+acceptingSocket.getLocalPort());
            this.acceptingSocket = acceptingSocket;
            this.socketName = socketName;
            start();
        }

        @Override
        public void run(){
            try{
                // The 5 s accept timeout is what lets the loop recheck shuttingDown; if it cannot
                // be set, the thread exits without accepting.
                acceptingSocket.setSoTimeout(5000);
            }catch(SocketException e){
                logger.log(Level.WARNING, ClientServer.this+" cought a "+socketName+" SocketException:",e);
                return;
            }
            // Accept failures are logged and the loop goes on, so one bad connection does not stop
            // the listener.
            while (!shuttingDown()){
                doAccept();
            }
            try{
                acceptingSocket.close();
            }catch(IOException e){
                AFLogger.genericExceptionLog(e);
            }
        }

        /**
         * Each accepted socket gets the common options before the subclass takes it over.
         */
        private void doAccept(){
            try{
                Socket newSocket = acceptingSocket.accept();
                setSocketOption(newSocket);
                newSocket(newSocket);
            }catch(SocketTimeoutException e){
            }catch(IOException e){
                logger.log(Level.WARNING, ClientServer.this+" server side cought a "+socketName
                    +".accept() IOException: "+e.getMessage(),e);
            }catch(SecurityException e){
                logger.log(Level.WARNING, ClientServer.this+" server side cought a "+socketName
                    +".accept() SecurityException: "+e.getMessage(),e);
            }catch(IllegalBlockingModeException e){
                logger.log(Level.WARNING, ClientServer.this+" server side cought a "+socketName
                    +".accept() IllegalBlockingModeException: "+e.getMessage(),e);
            }
        }

        protected abstract void newSocket(Socket newSocket);
    }//SocketAcceptor

    /**
     * Turns each accepted command connection into a ClientCmdReceiver.
     */
    protected class ServerSocketAcceptor extends SocketAcceptor{
        public ServerSocketAcceptor(){
            super(serverSocket, "serverSocket");
        }

        @Override
        protected void newSocket(Socket newSocket){
            newClientCmdSocket(newSocket);
        }
    }//ServerSocketAcceptor

    /**
     * Turns each accepted message connection into a ServerMsgSocket.
     */
    protected class ServerMsgSocketAcceptor extends SocketAcceptor{
        public ServerMsgSocketAcceptor(){
            super(serverMsgSocket, "serverMsgSocket");
        }

        @Override
        protected void newSocket(Socket newSocket){
            newServerMsgSocket(newSocket);
        }
    }//ServerMsgSocketAcceptor

	//generic archives locks
    public abstract static class LockInfo
    {
    	/**
    	 * The owner is reassigned when the client reconnects; LockHandler compares owners by
    	 * identity.
    	 */
    	private ClientCmdReceiver client;
    	private int lockCount;
		/**
		 * A new lock counts as held once; addLock raises the count when the same lock is taken
		 * again.
		 */
		protected LockInfo(ClientCmdReceiver client)
		{
                    this.client = client;
                    lockCount = 1;
		}
		public ClientCmdReceiver getClient(){return client;}

		/**
		 * Called on every held lock that is not equal to the new one; throwing ServerException
		 * refuses the new lock.
		 */
		public abstract void checkLockToAdd(LockInfo lock) throws ServerException;
                /**
                 * Overload taking LockInfo, not Object.equals; LockHandler calls it with a
                 * LockInfo, so this version is the one used.
                 */
                public abstract boolean equals(LockInfo lock);
		public final boolean sameClient(LockInfo lock){return client==lock.client;}
                
		public synchronized void incrementCount(){lockCount++;}
		/**
		 * Returns true when the count reaches zero, meaning the caller should remove the lock.
		 */
		public synchronized boolean decrementCount()
		{
			if (--lockCount==0)
			{
				return true;//locked=false
			}
			return false;
		}
    }//LockInfo

    /**
     * Every LockHandler registers here on construction, so client close and reconnection reach all
     * of them.
     */
    private final ArrayList<LockHandler> lockHandlerV = new ArrayList<>();

	/**
	 * Holds the registry's monitor while each handler re-owns the old client's locks.
	 */
	private void assignLocksToReconnectedClient(ClientCmdReceiver prevClient, ClientCmdReceiver newClient)
	{
		synchronized(lockHandlerV){
                    for (LockHandler lh : lockHandlerV){
                        lh.clientReconnected(prevClient, newClient);
                    }
                }
	}

    /**
     * Table of locks held by clients; each operation scans the whole table under the handler's
     * monitor.
     */
    public class LockHandler{
        protected final Vector<LockInfo> lockAr = new Vector<LockInfo>();
        public LockHandler(){
            synchronized(lockHandlerV){lockHandlerV.add(this);}
        }
			
        /**
         * Moves every lock owned by the old receiver to the new one, so a reconnection keeps its
         * locks instead of losing them in clientClosed.
         */
        synchronized void clientReconnected(ClientCmdReceiver prevClient, ClientCmdReceiver newClient){
            int n = lockAr.size();
            for (int i=0; i<n; i++){
                LockInfo l = lockAr.get(i);
                if (l.client==prevClient){
                    l.client = newClient;
                    logger.log(Level.WARNING,l+" moved from "+prevClient+" to reconnected "+newClient.clientNotificationId+" client");
                }
            }
        }

        /**
         * Locks are checked in order: a conflicting lock seen before an equal one throws; an equal
         * one only raises its count; otherwise the lock is appended once no lock has objected.
         */
        public synchronized void addLock(LockInfo lock) throws ServerException{
            int n = lockAr.size();
            for (int i=0; i<n; i++){
                LockInfo l = lockAr.get(i);
                if (l.equals(lock)){
                    l.incrementCount();
                    return;
                }else{
                    l.checkLockToAdd(lock);
                }
            }
            lockAr.add(lock);
        }
        /**
         * A lock taken twice must be removed twice; removing a lock not held throws
         * ServerException.
         */
        public synchronized void removeLock(LockInfo lock) throws ServerException{
            int n = lockAr.size();
            for (int i=0; i<n; i++){
                LockInfo l = lockAr.get(i);
                if (l.equals(lock)){
                    if (l.decrementCount()){
                        lockAr.remove(i);
                    }
                    return;
                }
            }
            throw new ServerException(lock.toString()+" "+resources.getString("not previously locked"));
        }
        /**
         * Succeeds if any held lock is equal, whichever client owns it.
         */
        public synchronized void checkIsLocked(LockInfo lock) throws ServerException{
            int n = lockAr.size();
            for (int i=0; i<n; i++){
                LockInfo l = lockAr.get(i);
                if (l.equals(lock)){
                    return;
                }
            }
            throw new ServerException(lock+" "+resources.getString("not locked"));
        }
        /**
         * Asks every held lock, the equal ones included, to accept the given lock; the first
         * refusal throws.
         */
        public synchronized void checkIsFreeOrLockByUs(LockInfo lock) throws ServerException{
            int n = lockAr.size();
            for (int i=0; i<n; i++){
                LockInfo l = lockAr.get(i);
                l.checkLockToAdd(lock);
            }
        }
        /**
         * Walks backwards so that remove(i) does not shift entries still to be visited.
         */
        public synchronized void clientClosed(ClientCmdReceiver client){
            int n = lockAr.size();
            for (int i=lockAr.size()-1; i>=0; i--){
                LockInfo l = lockAr.get(i);
                if (l.client==client){
                    lockAr.remove(i);
                    logger.log(Level.WARNING,"releasing "+l+" for closed client "+client);
                }
            }
        }

        /**
         * Returns a new Vector, in reverse table order, of the locks owned by that exact receiver.
         */
        public synchronized Vector<LockInfo> getLockForClient(ClientCmdReceiver client){
            Vector<LockInfo> v = new Vector<LockInfo>();
            int n = lockAr.size();
            for (int i=lockAr.size()-1; i>=0; i--){
                LockInfo l = lockAr.get(i);
                if (l.client==client){
                    v.add(l);
                }
            }
            return v;
        }
    }//LockHandler
}
