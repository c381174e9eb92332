/*
 * Starts one Router run: arguments MODE SYSTEM REQUEST, the router key from ROUTER_KEY. Progress
 * goes to standard error, the result to standard output; a line typed on standard input stops it.
 */
package app.pelvinor.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.Consumer;

final class Main {
    /**
     * Hands run() the router's own chat() with the key, so every call goes through one Router; a
     * failure after cancel() is reported as check()'s stop message, not as the closed socket's.
     */
    static String ask(Router router,String key,String mode,String system,String request,Consumer<String> notify) throws Exception{
        try{return router.run(mode,system,request,(model,text,user,small)->router.chat(key,model,text,user,small),notify);}
        catch(IOException error){router.check();throw error;}
    }
    public static void main(String[] args){
        Router router=new Router();
        Thread input=new Thread(()->{try{if(new BufferedReader(new InputStreamReader(System.in)).readLine()!=null) router.cancel();}catch(IOException ignored){}});
        input.setDaemon(true);input.start();
        try{System.out.println(ask(router,System.getenv("ROUTER_KEY"),args[0],args[1],args[2],System.err::println));}
        catch(Exception error){System.err.println(error.getMessage());System.exit(1);}
    }
}
