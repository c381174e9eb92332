/*
 * The three jobs through Main.ask against the router stand-in in stubs/, then the rules they rest on.
 */
package app.pelvinor.mobile;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.sun.net.httpserver.HttpsServer;

import stubs.RouterStub;

/**
 * Tests Router through Main.ask against two local HTTPS servers from RouterStub, then test
 * Router.parse and Router.run directly without the network. Both servers accept only the key
 * "key". The quick server answers at once and refuses gpt-oss-20b, and the slow one waits three
 * seconds before each reply. Every networked test first calls at(), which sets the router.url
 * system property, so those tests share that global setting and the trust store set in start().
 */
class RouterTest {
    static HttpsServer quick,slow;
    @BeforeAll static void start() throws Exception{
        // Port 0 lets the system choose a free port, and at() reads the real port back from
        // getAddress().
        quick=RouterStub.start(0,"key",0,List.of("gpt-oss-20b"));slow=RouterStub.start(0,"key",3000,List.of());
        // RouterStub.start has already created the keystore file by this point, so the trust store
        // properties name a file that exists.
        System.setProperty("javax.net.ssl.trustStore",RouterStub.STORE);System.setProperty("javax.net.ssl.trustStorePassword",RouterStub.PASS);
    }
    @AfterAll static void stop(){quick.stop(0);slow.stop(0);}
    static void at(HttpsServer server){System.setProperty("router.url","https://localhost:"+server.getAddress().getPort()+"/v1/chat/completions");}
    static String ask(Router router,String key,String mode,List<String> progress) throws Exception{return Main.ask(router,key,mode,"Be brief.","Is the old bridge safe under load?",progress::add);}
    static String fails(Executable call){return assertThrows(IOException.class,call).getMessage();}
    /**
     * Builds the same body shape the servers send for a 200, with the model, content and
     * finish_reason chosen by each test.
     */
    static JSONObject reply(String model,String content,String finish){return new JSONObject().put("model",model).put("choices",new JSONArray().put(new JSONObject().put("message",new JSONObject().put("content",content)).put("finish_reason",finish)));}

    @Test void asksOneModel() throws Exception{
        at(quick);
        // The request has seven words, and the server echoes the system message's last line and
        // the first five words, "Is the old bridge safe".
        assertEquals("phi-4\n\nphi-4 · Be brief. · Is the old bridge safe (7 words)",ask(new Router(),"key","phi-4",new ArrayList<>()));
        assertEquals("Invalid model",fails(()->ask(new Router(),"key","phi-5",new ArrayList<>())));
    }
    @Test void hiveMergesTheReviews() throws Exception{
        // The list is synchronized so that adds from more than one thread keep every entry.
        at(quick);List<String> progress=Collections.synchronizedList(new ArrayList<>());
        String out=ask(new Router(),"key","hive",progress);
        assertTrue(out.startsWith("The Hive · 9/10 replied\n\ngpt-6.3-astra · Combine reviews"),out);
        // The quick server answers gpt-oss-20b with a 403, so one of the ten advisers fails and
        // the header reads 9/10.
        assertTrue(out.contains("\n\ngpt-oss-20b\nUnavailable · Model access denied\n\n"),out);
        assertTrue(out.endsWith("\n\ndeepseek-v4-pro-0813\ndeepseek-v4-pro-0813 · Check evidence gaps. Give one independent assessment in 100 words or fewer. · Is the old bridge safe (7 words)"),out);
        // Ten progress lines come from the reviews and the eleventh, at index 10, announces the
        // combining step.
        assertEquals(11,progress.size());assertTrue(progress.contains("10 of 10 reviews finished"));assertEquals("Combining 9 reviews with Astra…",progress.get(10));
    }
    @Test void cancelHaltsARunInFlight(){
        at(slow);Router router=new Router();
        new Thread(()->{try{Thread.sleep(500);}catch(InterruptedException ignored){}router.cancel();}).start();
        // The cancel comes after 500 ms while the server is still sleeping for 3000 ms, so
        // finishing within 2 seconds shows that the run stopped early.
        assertTimeout(Duration.ofSeconds(2),()->assertEquals("Stopped. Sent calls may still use credits.",fails(()->ask(router,"key","phi-4",new ArrayList<>()))));
    }
    @Test void wrongKeyIsRejected(){
        at(quick);assertEquals("Router key rejected",fails(()->ask(new Router(),"other","phi-4",new ArrayList<>())));
    }
    @Test void parseChecksModelAndCompleteness() throws Exception{
        // A dated model name passes and the content is trimmed. An empty content or a "length"
        // finish counts as incomplete.
        assertEquals("hi",Router.parse("phi-4",reply("phi-4-2026-01-31"," hi ","stop")));
        assertEquals("Router returned a different model",fails(()->Router.parse("phi-4",reply("phi-4-mini","hi","stop"))));
        assertEquals("Incomplete response",fails(()->Router.parse("phi-4",reply("phi-4"," ","stop"))));
        assertEquals("Incomplete response",fails(()->Router.parse("phi-4",reply("phi-4","hi","length"))));
    }
    @Test void runCopesWithFailuresAndLongReviews() throws Exception{
        assertTrue(new Router().run("hive","s","r",(model,system,request,small)->{throw new IOException("down");},line->{}).startsWith("No advisers replied.\n\ngpt-oss-120b\nUnavailable · down\n\n"));
        String review="x".repeat(1500);List<String> sent=new ArrayList<>();
        // Only the Astra call throws, so all ten reviews arrive and the synthesis falls back to a
        // notice.
        String out=new Router().run("hive","s","r",(model,system,request,small)->{if(!model.equals(Router.ASTRA)) return review;sent.add(request);throw new IOException("busy");},line->{});
        assertTrue(out.startsWith("The Hive · 10/10 replied\n\nAstra synthesis unavailable. Review individual findings below.\n\ngpt-oss-120b\n"+review+"\n\n"),out);
        // The 1500-character review reaches Astra cut to 1200 characters.
        assertEquals(1200,new JSONObject(sent.get(0)).getJSONArray("reviews").getJSONObject(0).getString("review").length());
    }
}
