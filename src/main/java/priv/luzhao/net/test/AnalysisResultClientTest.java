/*
 * Sends the text "hello" to a server on local port 7788, then reads the reply through
 * AnalysisResultClient backed by its own buffer pool and prints it. A failed buffer request or a
 * timed-out result is reported on standard error.
 */
package priv.luzhao.net.test;

import java.time.temporal.ChronoUnit;

import priv.luzhao.net.client.core.Client;
import priv.luzhao.net.client.core.ResultClient;
import priv.luzhao.net.client.expand.AnalysisResultClient;
import priv.luzhao.net.context.OvertimeException;
import priv.luzhao.net.context.Renum;
import priv.luzhao.net.server.pool.ByteBufferBox;
import priv.luzhao.net.server.pool.ByteBufferPool;
import priv.luzhao.net.server.pool.SaveUnit;
import priv.luzhao.net.util.Parcel;

public class AnalysisResultClientTest {

    public static void main(String[] args) throws Exception {
        Parcel parcel = new Parcel(5L, Renum.TEXT);
        parcel.push("hello".getBytes());

        Client client = new Client("127.0.0.1", 7788).init();

        client.send(parcel);

        // Ten one-byte direct buffers: 10 B of standard size divided by 1-byte units.
        ByteBufferPool pool = new ByteBufferPool(10L, SaveUnit.B, 20L, SaveUnit.B, 1, SaveUnit.B);

        client.read();

        try {
            // Passes a 5-second limit; the OvertimeException caught below is reported as a
            // timeout.
            ResultClient result = client.getResult(ChronoUnit.SECONDS, 5L);

            AnalysisResultClient analysisResult = new AnalysisResultClient(pool);

            ByteBufferBox box = analysisResult.getBox(result, ChronoUnit.SECONDS, 5L);
            if (box == null) {
                System.err.println("资源申请失败");
                return;
            }
            System.out.println(new String(analysisResult.getBytes(result, box)));
        } catch (OvertimeException e) {
            System.err.println("超时了");
        }

    }

}
