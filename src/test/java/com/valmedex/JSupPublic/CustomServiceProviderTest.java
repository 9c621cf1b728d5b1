/*
 * Tests custom query services: a provider registers under an id when constructed, and queries by
 * that id get back its bytes or a CSException. The cases cover synchronous and forked answering,
 * timeouts, compression of long answers, replacement of one provider by another under the same id,
 * and unsolicited data sent to handlers of one service.
 */
package com.valmedex.JSupPublic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.valmedex.JSupPublic.JSupInterface.ClientServer;
import com.valmedex.JSupPublic.JSupInterface.ClientServer.CSException;
import com.valmedex.JSupPublic.JSupInterface.ClientServer.CustomServiceProvider;
import com.valmedex.pub.Tools;

/** The providers are built in the test's process, where the host stand-in's domain loops the queries back. */
public class CustomServiceProviderTest {

    /** Answers "echo:<text>" with the text, "fail:<msg>" with CSException(msg), "crash:" with a runtime failure, "sleep:<ms>" late. */
    private static class Echo extends CustomServiceProvider {
        final List<CustomServiceProvider> replacedBy = new CopyOnWriteArrayList<>();
        Echo(String id, boolean fork) throws CSException {super(id, fork, true);}
        @Override protected byte[] query(String q) throws CSException {
            // Takes the text after the first colon; with no colon indexOf gives -1, so the whole
            // query is used.
            String arg = q.substring(q.indexOf(':') + 1);
            if (q.startsWith("fail:")) throw new CSException(arg);
            if (q.startsWith("crash:")) throw new IllegalStateException(arg);
            // An interrupted sleep is ignored and the answer is still returned.
            if (q.startsWith("sleep:")) try {Thread.sleep(Long.parseLong(arg));} catch (InterruptedException e) {}
            return stringToByteAr(arg);
        }
        /**
         * Records every provider reported as taking this one's id.
         */
        @Override public void replaced(CustomServiceProvider by) {replacedBy.add(by);}
    }

    private static String ask(String id, String q) throws CSException {
        // Blocking query with a 1000 ms timeout, answer decoded back to a string.
        return ClientServer.byteArrayToString(ClientServer.makeCustomQuery(id, q, 1000));
    }

    @Test
    public void queriesAreAnsweredOrFailWithTheProvidersMessage() throws Exception {
        new Echo("echo", false);
        assertEquals("hi", ask("echo", "echo:hi"));
        String big = "x".repeat(1000);
        assertEquals(big, ask("echo", "echo:" + big));
        assertEquals("no", assertThrows(CSException.class, () -> ask("echo", "fail:no")).getMessage());
        // A runtime failure in the provider reaches the caller as a CSException carrying the same
        // message.
        assertEquals("bad state", assertThrows(CSException.class, () -> ask("echo", "crash:bad state")).getMessage());
        // An id with no provider fails.
        assertThrows(CSException.class, () -> ask("nobody", "echo:hi"));
    }

    @Test
    public void onlyAnswersOver128BytesTravelZipped() throws Exception {
        new Echo("zip", false);
        List<Object> got = new CopyOnWriteArrayList<>();
        // Records the compressed flag and the decoded text, unzipping first when the flag is set.
        CustomServiceProvider.AnswerReceiver receiver = new CustomServiceProvider.AnswerReceiver() {
            @Override public void gotAnswer(String id, int index, byte[] answer, boolean compressed) {
                got.add(compressed);
                got.add(ClientServer.byteArrayToString(compressed ? Tools.Zip.unzip(answer) : answer));
            }
            @Override public void gotException(String id, int index, String msg) {got.add(msg);}
        };
        String big = "y".repeat(200);
        ClientServer.makeCustomQuery("zip", "echo:" + big, receiver);
        ClientServer.makeCustomQuery("zip", "echo:" + "z".repeat(126), receiver);
        // The assertion runs right after the calls, so both answers must have been delivered by
        // then: the 200-byte answer zipped, the 126-byte one plain.
        assertEquals(List.of(true, big, false, "z".repeat(126)), got);
    }

    @Test
    public void forkedProvidersAnswerLaterAndLateAnswersTimeOut() throws Exception {
        new Echo("forked", true);
        assertEquals("later", ask("forked", "echo:later"));
        CSException e = assertThrows(CSException.Timeout.class,
                () -> ClientServer.makeCustomQuery("forked", "sleep:400", 50));
        assertEquals("timeout", e.getMessage());
    }

    @Test
    public void aNewProviderReplacesTheOldAndUnregisteringEndsTheService() throws Exception {
        Echo first = new Echo("svc", false);
        // Registering a second provider under "svc" reports it to the first through replaced.
        CustomServiceProvider second = new CustomServiceProvider("svc", false, false) {
            @Override protected byte[] query(String q) throws CSException {return stringToByteAr("second " + q);}
        };
        assertEquals(List.of(second), first.replacedBy);
        assertEquals("second q", ask("svc", "q"));
        // Unregistering the already replaced first provider leaves the second in service.
        first.unregisterCustomServiceProvider();
        assertEquals("second q", ask("svc", "q"));
        second.unregisterCustomServiceProvider();
        // With both unregistered, queries to "svc" fail.
        assertThrows(CSException.class, () -> ask("svc", "q"));
    }

    @Test
    public void unsolicitedDataReachesTheHandlersOfItsService() throws Exception {
        Echo provider = new Echo("news", false);
        List<String> got = new CopyOnWriteArrayList<>();
        // The handler registers itself for "news" on construction.
        new ClientServer.UnsolicitedDataHandler("news") {
            @Override public void gotAnswer(String id, int index, byte[] answer, boolean compressed) {
                got.add(id + " " + new String(answer) + " " + compressed);
            }
        };
        provider.sendUnsolicitedData("flash".getBytes());
        // Data sent by the "other" service must not reach the "news" handler, and the 5-byte
        // "flash" arrives uncompressed.
        new Echo("other", false).sendUnsolicitedData("not for us".getBytes());
        assertEquals(List.of("news flash false"), got);
    }
}
