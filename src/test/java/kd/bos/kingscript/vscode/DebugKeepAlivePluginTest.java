/*
 * Tests the debug keep-alive form that a PC session opens for a VS Code debug socket, whose id is
 * passed as identifytype. Opening it links the socket's VS Code session to PC session pc11 and
 * pushes a first message. Each client callback then pushes a rising counter to the socket while
 * the socket stays registered. Once the socket is gone, or if no identifytype is given, the form
 * shows debug is end, and a callback closes it.
 */
package kd.bos.kingscript.vscode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.kingscript.HostFixture;
import kd.bos.pushservice.WebSocketIdReader;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.session.SessionDAOFactory;

class DebugKeepAlivePluginTest {

    @BeforeEach
    void setUp() {
        // pc11 is the PC session that the form is expected to store on the VS Code session.
        HostFixture.reset().setGlobalSessionId("pc11");
    }

    private static FormView open(String identifytype) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("kingscript_debugkeepalive");
        p.setCustomParam("identifytype", identifytype);
        return FormView.open(p);
    }

    @Test
    void keepsAliveWhileSocketConnected() {
        // register returns the socket id for VS Code session vs11; that id is what the form
        // receives.
        String socket = WebSocketIdReader.register("vs11");
        FormView view = open(socket);
        // Opening the form writes the PC session id into the attributes of session vs11.
        assertEquals("pc11", SessionDAOFactory.getSessionDAO("vs11").getAttributesAsMap("pcSessionId").get("pcSessionId"));
        view.clientCallBack();
        view.clientCallBack();
        List<PushMessage> out = PushServiceHelper.getOutbox();
        // The open pushes v -1, and each of the two callbacks pushes the next counter, 1 and then
        // 2.
        assertEquals(List.of("-1", "1", "2"), out.stream().map(m -> ((Map<?, ?>) m.getContent()).get("v")).toList());
        assertEquals(socket, out.get(2).getTarget());
        assertEquals("debugSetPCSession", ((Map<?, ?>) out.get(0).getContent()).get("method"));
        // One keepalive callback is requested on open and one after each callback, three in all.
        assertEquals(List.of("keepalive", "keepalive", "keepalive"), view.getClientCallBacks());
        assertEquals("2", view.getModel().getValue("txtvalue"));
        assertEquals("tester", view.getModel().getValue("userinfo"));
    }

    @Test
    void endsWhenSocketGoneOrNoIdentifytype() {
        String socket = WebSocketIdReader.register("vs11b");
        FormView view = open(socket);
        // The socket is removed after the form opens, so only the next callback can find it gone.
        WebSocketIdReader.unregister(socket);
        view.clientCallBack();
        assertEquals("debug is end", view.getModel().getValue("txtvalue"));
        assertTrue(view.isClosed());
        // With no identifytype the form ends at once, without any callback.
        assertEquals("debug is end", open(null).getModel().getValue("txtvalue"));
    }
}
