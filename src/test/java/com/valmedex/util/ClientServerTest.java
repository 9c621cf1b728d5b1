/*
 * Starts a ClientServer subclass as a server on two free ports, then connects clients of the same
 * subclass to it, one port for commands and one for broadcast messages. Tests cover answered and
 * rejected commands, broadcasts to each client, named locks counted per client and freed when a
 * client leaves, encrypted channels, and a client forgotten after disconnecting. Each End captures
 * its logger's output so tests can wait for notices.
 */
package com.valmedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.CipherInputStream;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test has 30 s, which also bounds the await loops that have no limit of their own.
 */
@Timeout(30)
public class ClientServerTest {

    /** One end, as a host subclass makes it: the server answers "ping", "lock x" and "unlock x". */
    static class End extends ClientServer {
        /**
         * Tests pass null here except the encrypted one, which passes real DH parameters.
         */
        final DHParameterSpec dh;
        final LockHandler locks = new LockHandler();
        /**
         * Each broadcast a client receives goes into this queue, and tests poll it with a timeout.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final ByteArrayOutputStream log = new ByteArrayOutputStream();

        End(int mode, int cmdPort, int msgPort, DHParameterSpec dh) throws IOException {
            super(mode, "127.0.0.1", cmdPort, msgPort);
            this.dh = dh;
            logger.setPStream(new PrintStream(log, true));
        }

        @Override
        protected DHParameterSpec getDHParameterSpec() {
            return dh;
        }

        @Override
        protected boolean clientCmdReceived(ClientCmdReceiver client, String cmd) throws ServerException, IOException {
            if (cmd.equals("ping")) {
                return ok(client);
            }
            if (cmd.startsWith("lock ")) {
                // A lock the same client already holds is counted again, so it takes two unlocks
                // to free it.
                locks.addLock(new NameLock(client, cmd.substring(5)));
                return ok(client);
            }
            if (cmd.startsWith("unlock ")) {
                // Removing a lock that is not held raises an error ending in " not previously
                // locked".
                locks.removeLock(new NameLock(client, cmd.substring(7)));
                return ok(client);
            }
            // Other commands go to the base class, which rejects "nope" with "command 'nope' non
            // riconosciuto".
            return super.clientCmdReceived(client, cmd);
        }

        @Override
        protected boolean msgReceivedFromServer(String msg) {
            return received.add(msg);
        }

        End client(String id) throws Exception {
            // The client takes its ports from this server End's fields, so it must be called on
            // the server.
            End c = new End(CLIENTSERVER_MODE_CLIENT, clientCmdPort, serverMsgPort, dh);
            c.start();
            // The id sent first is the name the server uses in messages such as "r locked by A".
            c.sendCmdToServer(CLIENTID + id);
            return c;
        }
    }

    /** A named lock: the same name held by another client refuses the new lock. */
    static class NameLock extends ClientServer.LockInfo {
        final String name;

        NameLock(ClientServer.ClientCmdReceiver client, String name) {
            super(client);
            this.name = name;
        }

        @Override
        public void checkLockToAdd(ClientServer.LockInfo lock) throws ClientServer.ServerException {
            // The same name held by the same client is allowed, which is what lets A lock r twice.
            if (((NameLock) lock).name.equals(name) && !sameClient(lock)) {
                throw new ClientServer.ServerException(name + " locked by " + getClient().getClientId());
            }
        }

        @Override
        public boolean equals(ClientServer.LockInfo lock) {
            // This overload takes a LockInfo, not an Object, and matches both name and client when
            // a lock is removed.
            return ((NameLock) lock).name.equals(name) && sameClient(lock);
        }
    }

    private static End server(DHParameterSpec dh) throws Exception {
        // Each ServerSocket(0) gets a free port from the system and closes again, so End can bind
        // that port.
        int[] ports = new int[2];
        for (int i = 0; i < 2; i++) {
            try (ServerSocket s = new ServerSocket(0)) {
                ports[i] = s.getLocalPort();
            }
        }
        End server = new End(ClientServer.CLIENTSERVER_MODE_SERVER, ports[0], ports[1], dh);
        server.start();
        return server;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // This polls every 10 ms until the condition holds.
        while (!condition.getAsBoolean()) {
            Thread.sleep(10);
        }
    }

    @Test
    public void commandsAreAnsweredAndBroadcastsReachEveryClient() throws Exception {
        End server = server(null);
        End a = server.client("A");
        a.sendCmdToServer("ping");
        a.testImTheOnlyClient();
        assertEquals(1, server.getClientCount());

        End b = server.client("B");
        // With two clients, the error lists the ids, ending ": A, B".
        ClientServer.ServerException e = assertThrows(ClientServer.ServerException.class, b::testImTheOnlyClient);
        assertTrue(e.getMessage().endsWith(": A, B"), e.getMessage());
        e = assertThrows(ClientServer.ServerException.class, () -> b.sendCmdToServer("nope"));
        assertEquals("command 'nope' non riconosciuto", e.getMessage());

        // Both message sockets must be registered before the broadcast, or a client could miss it.
        await(() -> server.getServerMsgSocketAr().length == 2);
        server.postServerMsg("hello");
        assertEquals("hello", a.received.poll(10, TimeUnit.SECONDS));
        assertEquals("hello", b.received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void locksAreCountedRefusedToOthersAndFreedWhenTheHolderQuits() throws Exception {
        End server = server(null);
        End a = server.client("A");
        End b = server.client("B");
        a.sendCmdToServer("lock r");
        a.sendCmdToServer("lock r");
        ClientServer.ServerException e = assertThrows(ClientServer.ServerException.class,
                () -> b.sendCmdToServer("lock r"));
        assertEquals("r locked by A", e.getMessage());
        a.sendCmdToServer("unlock r");
        // A locked r twice, so after one unlock B is still refused.
        assertThrows(ClientServer.ServerException.class, () -> b.sendCmdToServer("lock r"));
        a.sendCmdToServer("unlock r");
        b.sendCmdToServer("lock r");
        b.sendCmdToServer("unlock r");
        e = assertThrows(ClientServer.ServerException.class, () -> b.sendCmdToServer("unlock r"));
        assertTrue(e.getMessage().endsWith(" not previously locked"), e.getMessage());

        a.sendCmdToServer("lock q");
        // When A quits, its lock on q goes with it, so B can take q.
        a.quit();
        await(() -> server.getClientCount() == 1);
        b.sendCmdToServer("lock q");
    }

    @Test
    public void encryptedChannelsCarryCommandsAndBroadcasts() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DH");
        // Only the parameters of a 1024-bit DH key pair are passed to the server.
        g.initialize(1024);
        End server = server(((DHPublicKey) g.generateKeyPair().getPublic()).getParams());
        End a = server.client("A");
        a.sendCmdToServer("ping");
        // The server reads the client's commands through a cipher stream.
        assertTrue(server.getClients()[0].inputStream instanceof CipherInputStream);
        await(() -> server.getServerMsgSocketAr().length == 1);
        server.postServerMsg("secret");
        assertEquals("secret", a.received.poll(10, TimeUnit.SECONDS));
        // no BouncyCastle provider "BC" here: HC256 is not found and RC4 is used
        assertTrue(a.log.toString().contains("using RC4 encription"), a.log.toString());
    }

    @Test
    public void aClientGoneLongerThanAllowedIsForgottenWithItsLocks() throws Exception {
        End server = server(null);
        // With zero allowed, a disconnected client is forgotten as soon as the server notices.
        server.setMaxDisconnectedClientMs(0);
        End a = new End(ClientServer.CLIENTSERVER_MODE_CLIENT, server.clientCmdPort, server.serverMsgPort, null);
        a.setClientMustTryToReconnect(true);
        a.start();
        a.sendCmdToServer(ClientServer.CLIENTID + "A");
        a.sendCmdToServer("lock r");
        // This waits until A's log shows the unique-client-id notice before going on.
        await(() -> a.log.toString().contains(ClientServer.NOTIFICATION_UNIQUE_CLIENT_ID));
        a.sendCmdToServer("ping");
        End b = server.client("B");
        a.setClientMustTryToReconnect(false);
        a.testClientConnectionError();
        long end = System.currentTimeMillis() + 5000;
        // A tick goes out every 50 ms for up to 5 s, until the server holds a single message
        // socket.
        while (server.getServerMsgSocketAr().length > 1 && System.currentTimeMillis() < end) {
            server.postServerMsg("tick");
            Thread.sleep(50);
        }
        assertEquals(1, server.getServerMsgSocketAr().length);
        assertEquals(1, server.getClientCount());
        // B can lock r only because A's lock was dropped with A.
        b.sendCmdToServer("lock r");
    }
}
