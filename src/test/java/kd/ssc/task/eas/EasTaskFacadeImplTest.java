/*
 * Runs EasTaskFacadeImpl end to end against one EasStandIn HTTP server that the class starts on a
 * free loopback port. EASConfig is pointed at that server through the eas.port and eas.password
 * system properties. Each test saves rows with save, calls one facade method, and checks either
 * its result or what the server recorded in dealtTasks, attachments or performers. Tests share the
 * server and its recorded state, so each uses its own bill and task ids and reads only the newest
 * dealt task. The last test swaps the properties to force login failures and restores them in
 * finally.
 */
package kd.ssc.task.eas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import eas.EasStandIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class EasTaskFacadeImplTest {

    private static EasStandIn eas;

    private final EasTaskFacadeImpl facade = new EasTaskFacadeImpl();

    @BeforeAll
    static void startEas() throws IOException {
        // Port 0 lets the system pick a free port; getPort then reports the port actually bound.
        eas = new EasStandIn(0, "user", "secret");
        // EASConfig reads system properties on every lookup, so setting them here is enough before
        // any login.
        System.setProperty("eas.port", Integer.toString(eas.getPort()));
        System.setProperty("eas.password", "secret");
    }

    @AfterAll
    static void stopEas() {
        eas.stop();
    }

    private static DynamicObject save(String entityName, Object... values) {
        DynamicObject row = new DynamicObject(entityName);
        // Values alternate between name and value, so save("task_task", "id", 11L) sets id to 11.
        // An odd count fails at values[i + 1].
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        BusinessDataServiceHelper.save(row);
        return row;
    }

    private static String encoded(String text) {
        // Encodes exactly as ViewFlowchartUtil does, so expected URLs can be compared as plain
        // strings.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String lastDealt(int argument) {
        // Takes the newest call because earlier tests also append to dealtTasks. The argument
        // index follows the order of dealtTasks' entries, and an empty list fails with index -1.
        List<String> call = eas.dealtTasks.get(eas.dealtTasks.size() - 1);
        return call.get(argument);
    }

    private Map<?, ?> approveAndReadJob(long jobID, boolean isPass, int decision) throws Exception {
        // Uses fixed handler h and message m, with no bill data, no decision value and no
        // administrator.
        facade.approve(jobID, "h", isPass, "m", null, decision, null, false, null);
        return SerializationUtils.fromJsonString(lastDealt(0), Map.class);
    }

    private static void assertKDException(String code, Executable job) {
        // Fails when nothing is thrown or the exception is not a KDException; otherwise compares
        // its code.
        assertEquals(code, assertThrows(KDException.class, job).getCode());
    }

    @Test
    void embedViewUrlForwardsToTheBillPage() {
        save("task_task", "id", 11L);
        save("task_ext_param", "id", 11L, "taskid", 11L, "extparam_tag", "{\"url\":\"/bill.jsp?billId=\"}");
        // The expected redirect is the url from extparam_tag, then the bill id, then &debug=true:
        // /bill.jsp?billId=B11&debug=true.
        assertEquals("http://localhost:" + eas.getPort() + "/easportal/sso.jsp?redirectTo="
                + encoded("/bill.jsp?billId=B11&debug=true"), facade.getEmbedViewUrl("B11", "11", false));
    }

    @Test
    void embedViewUrlIsEmptyWithoutParametersAndQualityTaskTakesSourceHistory() {
        // An empty task id, and task 12 with no parameter row, are both expected to give an empty
        // string.
        assertEquals("", facade.getEmbedViewUrl("B12", "", false));
        assertEquals("", facade.getEmbedViewUrl("B12", "12", false));
        // Task 13 has a quality sample library, so its parameters are expected from history task
        // 14, giving /his and not /live.
        save("task_task", "id", 13L, "qualitysamplelibrary.id", 5L, "sourcetaskid", "14");
        save("task_ext_param", "id", 13L, "taskid", 13L, "extparam_tag", "{\"url\":\"/live?id=\"}");
        save("taskhis_ext_param", "id", 14L, "taskid", 14L, "extparam_tag", "{\"url\":\"/his?id=\"}");
        assertTrue(facade.getEmbedViewUrl("B13", "13", false).endsWith("=" + encoded("/his?id=B13&debug=true")));
    }

    @Test
    void embedWFUrlShowsTheFlowchartOfTheTasksBill() {
        save("task_taskhistory", "id", 21L, "billid", "B21");
        // With isHis true the history row 21 supplies bill B21. The same id with isHis false is
        // expected to give an empty string.
        assertTrue(facade.getEmbedWFUrl(21L, true).endsWith(encoded("/easportal/workflow/flowchart.jsp?billId=B21")));
        assertEquals("", facade.getEmbedWFUrl(21L, false));
    }

    @Test
    void approveSendsTheTaskResultToEas() throws Exception {
        save("task_task", "id", 31L, "billid", "B31", "assignid", "A31");
        DynamicObject bill = new DynamicObject("bill");
        bill.set("amount", 5);
        assertTrue(facade.approve(31L, "h31", true, "ok", bill, 0, null, false, null));
        // The job JSON is expected to carry the task's assignid, and the handler JSON to wrap the
        // handler id.
        assertEquals("A31", SerializationUtils.fromJsonString(lastDealt(0), Map.class).get("assignId"));
        assertEquals("{\"id\":\"h31\"}", lastDealt(1));
        // The pass flag reaches EAS as the string true.
        assertEquals("true", lastDealt(2));
        assertEquals("ok", lastDealt(3));
        // Compared as an exact string, so it relies on the key order from getBillReturnJson and on
        // bizData serialising as its values.
        assertEquals("{\"billId\":\"B31\",\"isPass\":true,\"bizData\":{\"amount\":5}}", lastDealt(4));
    }

    @Test
    void jobJsonFollowsDecisionPassAndMultiState() throws Exception {
        // With multistate 1, a pass at decision 0 is expected to send level 2 and multiStatus 2
        // with no ISCALLBACK key. A rejection at decision 3 sends ISCALLBACK true, level 1 and
        // multiStatus 0. A pass at decision 7 sends ISCALLBACK false. Without an assignid the job
        // JSON carries an empty assignId.
        save("task_task", "id", 32L, "billid", "B32", "multistate", "1");
        Map<?, ?> job = approveAndReadJob(32L, true, 0);
        assertEquals(0, job.get("handlerOpinion"));
        assertFalse(job.containsKey("ISCALLBACK"));
        assertEquals("2", job.get("level"));
        assertEquals("2", job.get("multiStatus"));
        assertEquals("", job.get("assignId"));
        job = approveAndReadJob(32L, false, 3);
        assertEquals(3, job.get("handlerOpinion"));
        assertEquals(true, job.get("ISCALLBACK"));
        assertEquals("1", job.get("level"));
        assertEquals("0", job.get("multiStatus"));
        job = approveAndReadJob(32L, true, 7);
        assertEquals(7, job.get("handlerOpinion"));
        assertEquals(false, job.get("ISCALLBACK"));
    }

    @Test
    void administratorActsUnderTheFixedHandler() throws Exception {
        save("task_task", "id", 33L, "billid", "B33");
        facade.approve(33L, "h33", true, "ok", null, 0, null, true, null);
        // As administrator, the handler JSON carries a fixed id in place of h33.
        assertEquals("{\"id\":\"3qCfndVyQ7ylvLQ3zTWgmxO33n8=\"}", lastDealt(1));
    }

    @Test
    void embedApproveSendsTheMarkerAndReportsRemoteFailure() throws Exception {
        save("task_task", "id", 41L, "billid", "B41");
        assertTrue(facade.embedApprove(41L, "h41", true, "ok", null, 0, null, false, null));
        // embedApprove sends this marker object where approve sends the bill write-back JSON.
        assertEquals("{\"embedBill\":\"embedBill\"}", lastDealt(4));
        int dealt = eas.dealtTasks.size();
        // An unescaped quote in the handler id breaks the handler JSON, and EAS refuses the call.
        assertThrows(java.rmi.RemoteException.class, () -> facade.embedApprove(41L, "h\"41", true, "ok", null, 0, null, false, null));
        assertThrows(java.rmi.RemoteException.class, () -> facade.approve(41L, "h\"41", true, "ok", null, 0, null, false, null));
        // The server parses the handler JSON before recording the call, so neither refused call
        // adds to dealtTasks.
        assertEquals(dealt, eas.dealtTasks.size());
    }

    @Test
    void approvalOpinionComesBackFromEas() throws Exception {
        save("task_task", "id", 51L, "billid", "B51");
        facade.approve(51L, "h51", false, "not yet", null, 0, null, false, null);
        // The opinions for bill B51 come back as a JSON array, with the pass flag as the string
        // false.
        assertEquals("[{\"handler\":\"h51\",\"isPass\":\"false\",\"opinion\":\"not yet\"}]",
                facade.getApprovalOpinion("B51", "p51", 51L));
    }

    @Test
    void attachmentIsReadWithItsSize() throws Exception {
        // The server keys attachments by text id, while the facade is given the Long 61.
        eas.attachments.put("61", "abc".getBytes(StandardCharsets.UTF_8));
        Map<?, ?> attachment = facade.getAttachment(Map.of("attachmentID", 61L));
        // Three bytes give the size as the string 3; the data comes back as a stream.
        assertEquals("3", attachment.get("size"));
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), ((InputStream) attachment.get("data")).readAllBytes());
        // Attachment 62 is absent, so the server faults and the facade is expected to raise
        // GetAttachmentWfError.
        assertKDException("fi.ssc.GetAttachmentWfError", () -> facade.getAttachment(Map.of("attachmentID", 62L)));
    }

    @Test
    void attachmentIsAddedToAndDeletedFromTheEasBill() throws Exception {
        Path file = Files.createTempFile("attachment", ".txt");
        Files.writeString(file, "content");
        // The url is a file: URI that syncAddedAttachment opens through java.net.URL.
        save("bos_attachment", "id", 71L, "name", "a.txt", "url", file.toUri().toString());
        // The action update is neither add nor delete, so nothing is expected to reach EAS.
        facade.synAttachmentToExternal("update", 71L, "B71", null);
        assertFalse(eas.attachments.containsKey("71"));
        facade.synAttachmentToExternal("add", 71L, "B71", null);
        assertEquals("content", new String(eas.attachments.get("71"), StandardCharsets.UTF_8));
        facade.synAttachmentToExternal("delete", 71L, "B71", null);
        assertFalse(eas.attachments.containsKey("71"));
    }

    @Test
    void assignmentPerformerBecomesTheMappedEasPerson() throws Exception {
        // This external-data row maps local person 81 to EAS person P81.
        save("sysint_extdata", "id", 81L, "sysid", 1L, "entity", "bos_person", "localid", "81", "extid", "P81");
        facade.updateAssignmentPerformer(8L, "A81", 81L);
        assertEquals("P81", eas.performers.get("A81"));
        // Person 82 has no mapping, so the facade is expected to fail before any call reaches EAS.
        assertKDException("fi.ssc.NoEasPersonMapping", () -> facade.updateAssignmentPerformer(8L, "A82", 82L));
        assertNull(eas.performers.get("A82"));
    }

    @Test
    void unsupportedOperationsReturnFalse() {
        BigInteger jobID = BigInteger.ONE;
        // All four BigInteger job actions are expected to report false.
        assertFalse(facade.workDone("done", jobID, "h"));
        assertFalse(facade.flowBack(jobID, "h", "m", 1, 1));
        assertFalse(facade.discard(jobID, "h", "m"));
        assertFalse(facade.pause(jobID, "h", "t", "m"));
    }

    @Test
    void mainCreatesTheFacade() throws Exception {
        // Passes as long as main throws nothing.
        EasTaskFacadeImpl.main(new String[0]);
    }

    @Test
    void wrongPasswordAndStoppedServerEndInTheLoginError() throws Exception {
        save("task_task", "id", 91L, "billid", "B91");
        Executable approve = () -> facade.approve(91L, "h", true, "m", null, 0, null, false, null);
        try {
            // With a wrong password the server answers with an empty session id, which is expected
            // to end in the login error code.
            System.setProperty("eas.password", "wrong");
            assertKDException("fi.ssc.LoginEasWsNextEception", approve);
            // getApprovalOpinion is expected to raise a KDException whose code is null.
            assertKDException(null, () -> facade.getApprovalOpinion("B91", "p", 91L));
            // Binding a free port and closing it right away leaves a port with most likely no
            // listener. The login then cannot connect, and loginEAS returns null.
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("eas.port", Integer.toString(socket.getLocalPort()));
            }
            assertKDException("fi.ssc.LoginEasWsNextEception", approve);
        } finally {
            // Restoring the properties keeps later tests working, whatever order the tests run in.
            System.setProperty("eas.password", "secret");
            System.setProperty("eas.port", Integer.toString(eas.getPort()));
        }
    }
}
