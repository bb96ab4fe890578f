package uk.org.galrivio.xmr;

import static org.junit.Assert.*;

import android.content.Intent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Loopback test of the XMR subscriber, bound with the extras DisplayManager.startXmr() puts on its
 * intent; the test plays the XMR server's PUB side.
 */
@RunWith(RobolectricTestRunner.class)
public class XmrSubscriberServiceTest {
    private static final int XMR_PORT = 18321;

    @Test
    public void threeFrameMessageReachesCallback() throws Exception {
        try (ZContext context = new ZContext()) {
            ZMQ.Socket server = context.createSocket(1);
            server.bind("tcp://127.0.0.1:" + XMR_PORT);

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), XmrSubscriberService.class);
            intent.putExtra("XMR_ADDRESS", "tcp://127.0.0.1:" + XMR_PORT);
            intent.putExtra("XMR_CHANNEL", "0123abcd");
            XmrSubscriberService service = Robolectric.buildService(XmrSubscriberService.class, intent).create().get();
            final LinkedBlockingQueue<XmrMessage> received = new LinkedBlockingQueue<>();
            XmrServiceInterface.Stub.asInterface(service.onBind(intent)).registerActivity(new XmrSubscriberActivity.Stub() {
                @Override
                public void deliverMessage(XmrMessage message) {
                    received.add(message);
                }
            });

            try {
                // PUB drops what it sends before the SUB has joined: send until one arrives
                XmrMessage message = null;
                for (int i = 0; i < 100 && message == null; i++) {
                    server.sendMore("0123abcd");
                    server.sendMore("a2V5");
                    server.send("bWVzc2FnZQ==");
                    message = received.poll(100, TimeUnit.MILLISECONDS);
                }

                assertNotNull("nothing reached the callback within 10 s", message);
                assertFalse(message.payload, message.isFailed());
                assertEquals("0123abcd", message.channel);
                assertEquals("a2V5", message.signature);
                assertEquals("bWVzc2FnZQ==", message.payload);
            } finally {
                service.onUnbind(intent);
            }
        }
    }
}
