/*
 * Stand-in for the remote router endpoint, for local runs and tests only: an HTTPS server on
 * localhost that answers POST /v1/chat/completions with a reply computed from the request.
 * Arguments: PORT KEY [DELAY_MS] [REFUSED_MODEL,...]. On first start keytool makes a self-signed
 * localhost certificate in stubs/localhost.p12 (password changeit), which the client trusts.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RouterStub {
    public static final String STORE="stubs/localhost.p12",PASS="changeit";
    /**
     * Answers 401 to another key, 403 to a refused model, else the model's name, the system
     * message's last line and the user message's first five words and word count, after delay ms.
     */
    public static HttpsServer start(int port,String key,long delay,List<String> refused) throws Exception{
        if(!new File(STORE).exists()&&new ProcessBuilder(System.getProperty("java.home")+"/bin/keytool","-genkeypair","-alias","localhost","-keyalg","RSA","-dname","CN=localhost","-ext","SAN=dns:localhost","-validity","3650","-storetype","PKCS12","-keystore",STORE,"-storepass",PASS).inheritIO().start().waitFor()!=0) throw new IOException("keytool failed");
        KeyStore store=KeyStore.getInstance("PKCS12");try(InputStream in=new FileInputStream(STORE)){store.load(in,PASS.toCharArray());}
        KeyManagerFactory keys=KeyManagerFactory.getInstance("SunX509");keys.init(store,PASS.toCharArray());
        SSLContext ssl=SSLContext.getInstance("TLS");ssl.init(keys.getKeyManagers(),null,null);
        HttpsServer server=HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),port),0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/v1/chat/completions",exchange->{
            JSONObject body=new JSONObject(new String(exchange.getRequestBody().readAllBytes(),StandardCharsets.UTF_8));
            String model=body.getString("model");JSONArray messages=body.getJSONArray("messages");
            int code=!("Bearer "+key).equals(exchange.getRequestHeaders().getFirst("Authorization"))?401:refused.contains(model)?403:200;
            String[] lines=messages.getJSONObject(0).getString("content").split("\n"),words=messages.getJSONObject(1).getString("content").trim().split("\\s+");
            String content=model+" · "+lines[lines.length-1]+" · "+String.join(" ",Arrays.copyOf(words,Math.min(5,words.length)))+" ("+words.length+" words)";
            JSONObject reply=code!=200?new JSONObject().put("error",code):new JSONObject().put("model",model).put("choices",new JSONArray().put(new JSONObject().put("message",new JSONObject().put("content",content)).put("finish_reason","stop")));
            try{Thread.sleep(delay);}catch(InterruptedException stop){Thread.currentThread().interrupt();}
            byte[] bytes=reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code,bytes.length);exchange.getResponseBody().write(bytes);exchange.close();
        });
        server.start();return server;
    }
    public static void main(String[] args) throws Exception{
        start(Integer.parseInt(args[0]),args[1],args.length>2?Long.parseLong(args[2]):0,args.length>3?Arrays.asList(args[3].split(",")):List.of());
        System.out.println("Router stand-in on https://localhost:"+args[0]+"/v1/chat/completions");
    }
}
