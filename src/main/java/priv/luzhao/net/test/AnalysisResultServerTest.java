/*
 * Starts a server on local port 7788 and takes one connection's payload through
 * AnalysisResultServer, using a pool of ten one-byte buffers. It prints the payload as text and
 * answers with "world"; the send closes that connection.
 */
package priv.luzhao.net.test;

import java.time.temporal.ChronoUnit;
import java.util.concurrent.locks.LockSupport;

import priv.luzhao.net.context.OvertimeException;
import priv.luzhao.net.context.Renum;
import priv.luzhao.net.server.core.ResultServer;
import priv.luzhao.net.server.core.Server;
import priv.luzhao.net.server.expand.AnalysisResultServer;
import priv.luzhao.net.server.pool.ByteBufferBox;
import priv.luzhao.net.server.pool.ByteBufferPool;
import priv.luzhao.net.server.pool.SaveUnit;
import priv.luzhao.net.util.Parcel;

public class AnalysisResultServerTest {

    public static void main(String[] args) throws Exception {
        Server server = new Server(20, "127.0.0.1", 7788).start();

        ByteBufferPool pool = new ByteBufferPool(10L, SaveUnit.B, 20L, SaveUnit.B, 1, SaveUnit.B);

        try {
            ResultServer result = server.getResult(ChronoUnit.SECONDS, 5L);

            AnalysisResultServer analysisResult = new AnalysisResultServer(pool);

            // A 5-byte payload such as "hello" needs 5 of the 10 buffers, and the pool gets 2
            // seconds to serve them.
            ByteBufferBox box = analysisResult.getBox(result, ChronoUnit.SECONDS, 2L);
            System.out.println(new String(analysisResult.getBytes(result, box)));

            String str = "world";
            Parcel parcel = new Parcel(str.getBytes().length, Renum.TEXT);
            parcel.push(str.getBytes());

            analysisResult.send(result, parcel);

        } catch (OvertimeException e) {
            System.err.println("超时啦！");
        }

        // Parks the main thread with no matching unpark, keeping the process running after the
        // reply.
        LockSupport.park();
    }

}
