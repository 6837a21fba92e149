/*
 * Drives the Huzza SDK's web-API classes against a local CloudServer and checks both what each
 * call reports and what the server then holds. Each test builds an SDK object with a listener,
 * starts its task, then blocks in await() until the listener has passed its boolean to done(). The
 * shared result field is the only link between listener and test, so calls run strictly one at a
 * time: each await() consumes the result before the next call starts. Setup points the SDK at the
 * server, seeds two users and a camera, and signs bob in through the ICE digest login to get the
 * token and uid most calls need.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;
import com.elvefen.huzza.AcceptShare;
import com.elvefen.huzza.AddDevice;
import com.elvefen.huzza.AndroidLogout;
import com.elvefen.huzza.Binding;
import com.elvefen.huzza.CameraShareCancel;
import com.elvefen.huzza.CameraShareDisable;
import com.elvefen.huzza.CameraShareEnable;
import com.elvefen.huzza.CameraShareSetting;
import com.elvefen.huzza.CameraSubscribe;
import com.elvefen.huzza.CardInfo;
import com.elvefen.huzza.CheckIdentifier;
import com.elvefen.huzza.CreateViceAccount;
import com.elvefen.huzza.DeviceCardinfo;
import com.elvefen.huzza.DeviceCardinfoDelete;
import com.elvefen.huzza.DeviceCardinfoEdit;
import com.elvefen.huzza.DeviceEvent;
import com.elvefen.huzza.DeviceList;
import com.elvefen.huzza.EditDevice;
import com.elvefen.huzza.EditShareDevice;
import com.elvefen.huzza.EmployeeVerification;
import com.elvefen.huzza.EventDownload;
import com.elvefen.huzza.EventList;
import com.elvefen.huzza.Feedback;
import com.elvefen.huzza.GetAvatarDownloadUrl;
import com.elvefen.huzza.GetDeviceEventList;
import com.elvefen.huzza.GetDeviceList;
import com.elvefen.huzza.GetDeviceRecordingList;
import com.elvefen.huzza.GetEventDetail;
import com.elvefen.huzza.GetLatestEventList;
import com.elvefen.huzza.GetPurchase;
import com.elvefen.huzza.GetPurchaseList;
import com.elvefen.huzza.GetShareDevice;
import com.elvefen.huzza.GetShareInfo;
import com.elvefen.huzza.GetUnbindDeviceList;
import com.elvefen.huzza.HuzzaDefine;
import com.elvefen.huzza.Registration;
import com.elvefen.huzza.RemoveDevice;
import com.elvefen.huzza.RequestPasswordReset;
import com.elvefen.huzza.ShareList;
import com.elvefen.huzza.ShareViceAccount;
import com.elvefen.huzza.UploadAvatar;
import com.elvefen.huzza.UploadPurchase;
import com.elvefen.huzza.UserPwdChange;
import com.elvefen.huzza.webapi.WebApiTask;
import com.elvefen.huzza.webapi.WebApiTaskManager;
import com.elvefen.huzza.webapi.task.ClientDataReportTask;
import com.elvefen.huzza.webapi.task.GetDeviceListTask;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudServer;

/**
 * The Huzza SDK's web-API calls as a caller makes them (new X(listener, ...).startXTask(), then the
 * listener's result and the status), against the cloud stand-in's Huzza web API.
 */
@RunWith(RobolectricTestRunner.class)
public class HuzzaApiTest {
    private static final String KEY = "YOUR_API_KEY";
    private static final String TIME = new SimpleDateFormat("yyyyMMdd").format(new Date());
    /**
     * The signature depends on TIME, the date as eight digits (year, month, day), so KEY, SIGN and
     * TIME are passed together to every signed call.
     */
    private static final String SIGN = HuzzaDefine.sha1("YOUR_API_SECRET" + TIME);

    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private String bob;
    private String bobUid;
    /**
     * Null means no listener has reported yet. It is volatile so await's polling sees a write made
     * by whichever thread runs the listener.
     */
    private volatile Boolean result;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudServer();
        // start() returns the server's address, which the SDK reads from this static field, so it
        // must be set before any SDK object is built.
        HuzzaDefine.DATABASE_SERVER_IP = cloud.start();
        cloud.addUser("bob", "bob@example.com", "secret123");
        cloud.addUser("alice", "alice@example.com", "secret456");
        cloud.addCamera("bob", "cam1", "Porch", "ice-360");
        // login returns the token at index 0 and the uid at index 1. Calls that act for the user
        // take the token; calls keyed by account, such as the unbound-device list, take the uid.
        String[] login = login("bob", "secret123");
        bob = login[0];
        bobUid = login[1];
    }

    @After
    public void stopCloud() {
        // The ICE login in setup stores a client token in the app's preferences, and this clears
        // it so the next test starts signed out.
        Utility.clearClientToken(context);
        cloud.stop();
    }

    @Test
    public void accountCallsRegisterCheckResetAndChangeThePasswordKeepAnAvatarAndLogOut() throws Exception {
        Registration registration = new Registration(this::done, "email", "carol", "pass1234", "carol@example.com", "ICE");
        registration.startRegisterTask();
        assertTrue(await());
        assertEquals("1200", registration.getStatusCode());
        // Same password and a different email, but the username differs from "carol" only by case,
        // so the server refuses it with a status other than the success code.
        Registration taken = new Registration(this::done, "email", "Carol", "pass1234", "carol2@example.com", "ICE", false);
        taken.startRegisterTask();
        assertTrue(await());
        assertEquals("1218", taken.getStatusCode());

        CheckIdentifier check = new CheckIdentifier(this::done, "carol@example.com", KEY, SIGN, TIME);
        check.startCheckIdentifierTask();
        assertTrue(await());
        assertEquals("1200", check.getStatusCode());
        // The email is given in mixed case, and the server records the reset under the lowercased
        // address.
        RequestPasswordReset reset = new RequestPasswordReset(this::done, "carol", "Carol@Example.com");
        reset.startRequestPasswordResetTask();
        assertTrue(await());
        assertEquals(List.of("carol@example.com"), cloud.getPasswordResets());

        // The old password goes as Basic credentials, once the server asks for them.
        UserPwdChange wrong = new UserPwdChange(this::done, "carol", "guess", "newpass99");
        wrong.startUserPwdChangeTask();
        assertTrue(await());
        // The old password "guess" is wrong, so the Basic challenge fails and the HTTP status
        // itself comes back instead of a body status.
        assertEquals("401", wrong.getStatusCode());
        UserPwdChange change = new UserPwdChange(this::done, "carol", "pass1234", "newpass99");
        change.startUserPwdChangeTask();
        assertTrue(await());
        assertEquals("1200", change.getStatusCode());
        // digestLogin returns null when sign-in fails, which proves the old password no longer
        // works after the change.
        assertNull(new ICEManager(context).digestLogin("carol", "pass1234", false));
        String carol = login("carol", "newpass99")[0];

        byte[] picture = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        // file() writes the bytes into the cache directory, and the SDK uploads from that path.
        UploadAvatar upload = new UploadAvatar(this::done, carol, file("me.jpg", picture), KEY, SIGN, TIME);
        upload.startUploadAvatarTask();
        assertTrue(await());
        assertEquals("1200", upload.getStatusCode());
        GetAvatarDownloadUrl avatar = new GetAvatarDownloadUrl(this::done, carol, KEY, SIGN, TIME);
        avatar.startGetAvatarDownloadUrlTask();
        assertTrue(await());
        // Reads the returned URL straight from the server and compares it byte for byte with what
        // was uploaded.
        assertArrayEquals(picture, new URL(avatar.getDownloadURL()).openStream().readAllBytes());

        // No push id was ever registered; clean ends the session too.
        AndroidLogout logout = new AndroidLogout(this::done, carol, KEY, SIGN, TIME, "gcm-1", context.getPackageName(), "phone-1", true);
        logout.startGCMLogoutTask();
        assertTrue(await());
        assertEquals("gmid not exist", logout.getStatusMsg());
        new GetAvatarDownloadUrl(this::done, carol, KEY, SIGN, TIME).startGetAvatarDownloadUrlTask();
        // The same call that succeeded before logout now fails, so the token is no longer
        // accepted.
        assertFalse(await());
    }

    @Test
    public void deviceCallsAddEditRemoveListAndBindBackAndTheTaskQueueRunsThem() throws Exception {
        cloud.addCamera("alice", "cam9", "Yard", "ice-mini");
        // cam9 belongs to alice. Adding it to bob's account takes its id and this PIN.
        cloud.setPin("cam9", "4f2a");
        AddDevice add = new AddDevice(this::done, bob, "cam9", "4f2a", KEY, SIGN, TIME, "{\"type\":\"ipcam\",\"name\":\"Alice's yard\"}", "true");
        add.startAddDeviceTask();
        assertTrue(await());
        assertEquals("1200", add.getStatusCode());
        // The name is sent URL-encoded ("%20"), and the device list returns it decoded with a
        // space.
        EditDevice edit = new EditDevice(this::done, bob, "cam1", KEY, SIGN, TIME, "{\"name\":\"Front%20door\"}");
        edit.startEditDeviceTask();
        assertTrue(await());
        // The list comes back in the order cam1, then cam9, so get(0) and get(1) rely on that
        // order.
        assertEquals("Front door", deviceList(bob).get(0).name);
        assertEquals("Alice's yard", deviceList(bob).get(1).name);

        RemoveDevice remove = new RemoveDevice(this::done, bob, "cam1", KEY, SIGN, TIME);
        remove.startRemoveDeviceTask();
        assertTrue(await());
        // Removing an owned camera deletes it from the server, unlike removing a shared one later
        // in this test.
        assertNull(cloud.getCamera("cam1"));
        // The unbound list is asked for by uid, not token. The proxy listener from on() only
        // reports the boolean, and the data is read back from the SDK object.
        GetUnbindDeviceList unbound = new GetUnbindDeviceList(on(GetUnbindDeviceList.GetUnbindDeviceListListener.class), bobUid, KEY, SIGN, TIME);
        unbound.startGetUnbindDeviceListTask();
        assertTrue(await());
        assertEquals("cam1", unbound.getUnbindDeviceList()[0].gid);
        // Binding cam1 again by gid makes it exist on the server, and it then drops off the
        // unbound list.
        Binding binding = new Binding(this::done, bob, "p2p", "cam1", "{}", KEY, SIGN, TIME);
        binding.startBindingTask();
        assertTrue(await());
        assertEquals("1200", binding.getStatusCode());
        assertNotNull(cloud.getCamera("cam1"));
        GetUnbindDeviceList none = new GetUnbindDeviceList(on(GetUnbindDeviceList.GetUnbindDeviceListListener.class), bobUid, KEY, SIGN, TIME);
        none.startGetUnbindDeviceListTask();
        assertTrue(await());
        assertEquals(0, none.getUnbindDeviceList().length);

        // The queue runs its tasks and, keeping failed ones, puts a refused one back.
        List<String> finished = new ArrayList<>();
        WebApiTaskManager queue = new WebApiTaskManager(queueCallback(finished), true);
        GetDeviceListTask listing = new GetDeviceListTask(bob, KEY, SIGN, TIME, false);
        GetDeviceListTask unsigned = new GetDeviceListTask(bob, KEY, "forged", TIME, false);
        queue.addTask(listing);
        queue.addTask(unsigned);
        // executeAllPendingTasks returns the number of tasks it started, here both queued tasks.
        // The results arrive later through the callback, hence the wait for "all".
        assertEquals(2, queue.executeAllPendingTasks());
        waitFor("the queue", () -> finished.contains("all"));
        assertEquals(List.of("cam1", "cam9"), Arrays.stream(listing.getDeviceList()).map(d -> d.gid).collect(Collectors.toList()));
        // The task with the forged signature is refused and stays in the pending list. The valid
        // one is gone after running.
        assertEquals(List.of(unsigned), queue.getPendingTaskList());
        // The entry is built from the task's toString, so this matches the exact string
        // queueCallback recorded for the listing task.
        assertTrue(finished.contains(listing + " true OK"));

        // A camera added by id and PIN is not the user's to edit; removing it drops it from the user's list only.
        EditDevice notOwned = new EditDevice(this::done, bob, "cam9", KEY, SIGN, TIME, "{\"name\":\"Mine\"}");
        notOwned.startEditDeviceTask();
        assertTrue(await());
        // bob holds cam9 but does not own it, so editing is refused with a status different from
        // the success code.
        assertEquals("1403", notOwned.getStatusCode());
        RemoveDevice drop = new RemoveDevice(this::done, bob, "cam9", KEY, SIGN, TIME);
        drop.startRemoveDeviceTask();
        assertTrue(await());
        assertEquals("1200", drop.getStatusCode());
        assertEquals(List.of("cam1"), deviceList(bob).stream().map(d -> d.gid).collect(Collectors.toList()));
        // The camera itself survives on the server for its owner.
        assertNotNull(cloud.getCamera("cam9"));
    }

    @Test
    public void sharingInvitesSubscribesDisablesRenamesCancelsAndMakesViceAccounts() throws Exception {
        String[] alice = login("alice", "secret456");
        // The trailing arguments are the invitee's email, the name the invitee will see, and the
        // role given.
        CameraShareSetting invite = new CameraShareSetting(this::done, bob, KEY, "cam1", "alice@example.com", "Bob's porch", "viewer");
        invite.startCameraShareSettingTask();
        assertTrue(await());
        assertEquals("1200", invite.getStatusCode());
        GetShareInfo info = new GetShareInfo(on(GetShareInfo.GetShareInfoListener.class), bob);
        info.startGetShareInfoTask();
        assertTrue(await());
        assertEquals("1200", info.getStatusCode());
        // GetShareInfo lists bob's outgoing invitations. The first one is still pending until
        // alice subscribes.
        ShareList pending = info.GetShareInfoList().share_list[0];
        assertEquals(Arrays.asList("cam1", "pending", "alice@example.com"), Arrays.asList(pending.gid, pending.status, pending.username));
        // The invite's description carries the share id, which is what CameraSubscribe needs. The
        // description is also the assertion message, so a failure prints it.
        assertTrue(invite.getDesc(), invite.getDesc().contains(pending.share_id));

        CameraSubscribe subscribe = new CameraSubscribe(this::done, "alice@example.com", pending.share_id, KEY);
        subscribe.startCameraSubscribeTask();
        assertTrue(await());
        // After subscribing, alice sees the camera under the name from the invitation, not its
        // owner's name "Porch".
        assertEquals("Bob's porch", deviceList(alice[0]).get(0).name);
        CameraShareDisable disable = new CameraShareDisable(on(CameraShareDisable.CameraShareDisableListener.class), bob, KEY, "cam1", alice[1]);
        disable.startCameraShareDisableTask();
        assertTrue(await());
        // Disabling by alice's uid returns the uids it disabled, and the camera leaves her device
        // list.
        assertArrayEquals(new String[] {alice[1]}, disable.getDisableList());
        assertTrue(deviceList(alice[0]).isEmpty());
        // Passing null instead of a uid still re-enables alice. The returned list names her as the
        // one enabled.
        CameraShareEnable enable = new CameraShareEnable(on(CameraShareEnable.CameraShareEnableListener.class), bob, KEY, "cam1", null);
        enable.startCameraShareEnableTask();
        assertTrue(await());
        assertArrayEquals(new String[] {alice[1]}, enable.getEnableList());
        GetShareDevice shareDevice = new GetShareDevice(on(GetShareDevice.GetShareDeviceListener.class), bob, KEY, SIGN, TIME, "cam1");
        shareDevice.startGetShareDeviceTask();
        assertTrue(await());
        assertEquals("1200", shareDevice.getStatusCode());
        JSONObject share = new JSONObject(shareDevice.getJsonResponse()).getJSONArray("share_list").getJSONObject(0);
        assertEquals(Arrays.asList(alice[1], "accepted"), Arrays.asList(share.getString("uid"), share.getString("status")));

        // alice renames her shared copy. The next two assertions show her list changes while the
        // camera's own name on the server stays "Porch".
        EditShareDevice rename = new EditShareDevice(this::done, alice[0], KEY, SIGN, TIME, "cam1", "{\"name\":\"Bob%20front\"}");
        rename.startEditShareDeviceTask();
        assertTrue(await());
        assertEquals("Bob front", deviceList(alice[0]).get(0).name);
        assertEquals("Porch", cloud.getCamera("cam1").get("name").getAsString());
        CameraShareCancel cancel = new CameraShareCancel(this::done, bob, "cam1", alice[1], "cancel_share", KEY);
        cancel.startCameraShareCancelTask();
        assertTrue(await());
        assertEquals("1200", cancel.getStatusCode());
        assertTrue(deviceList(alice[0]).isEmpty());

        // Vice accounts: a mailed code makes a new account, or shares with an existing one.
        String mac = deviceList(bob).get(0).mac;
        new ShareViceAccount(this::done, bob, mac, "dave@example.com", KEY, SIGN, TIME).startShareViceAccountTask();
        assertTrue(await());
        CreateViceAccount create = new CreateViceAccount(this::done, "bob@example.com", "dave@example.com", "pass7777",
                cloud.getHuzzaApi().getViceCode("dave@example.com"), KEY, SIGN, TIME, "{}");
        create.startCreateViceAccountTask();
        assertTrue(await());
        assertEquals("1200", create.getStatusCode());
        // dave did not exist before: the code created his account with this password, and cam1 is
        // already on it.
        assertEquals("cam1", deviceList(login("dave@example.com", "pass7777")[0]).get(0).gid);
        new ShareViceAccount(this::done, bob, mac, "alice@example.com", KEY, SIGN, TIME).startShareViceAccountTask();
        assertTrue(await());
        // alice already has an account, so she takes the share with AcceptShare instead of
        // creating one. An unknown code fails first.
        AcceptShare wrongCode = new AcceptShare(this::done, alice[0], "000000", "bob@example.com", KEY, SIGN, TIME);
        wrongCode.startAcceptShareTask();
        assertTrue(await());
        assertEquals("1404", wrongCode.getStatusCode());
        new AcceptShare(this::done, alice[0], cloud.getHuzzaApi().getViceCode("alice@example.com"), "bob@example.com", KEY, SIGN, TIME)
                .startAcceptShareTask();
        assertTrue(await());
        assertEquals("cam1", deviceList(alice[0]).get(0).gid);
    }

    @Test
    public void eventCallsUploadListDownloadAndReadTheCloudRecordings() throws Exception {
        byte[] snapshot = {(byte) 0xff, (byte) 0xd8, 9, 8, 7, (byte) 0xff, (byte) 0xd9};
        // One millisecond before now, so time > before holds even if the server stamps the event
        // in the same millisecond.
        long before = System.currentTimeMillis() - 1;
        DeviceEvent upload = new DeviceEvent(this::done, bob, "cam1", "motion", file("snap1.jpg", snapshot));
        upload.startDeviceEventTask();
        assertTrue(await());
        assertEquals("1200", upload.getStatusCode());
        // The upload's info fields echo the device, the event type and the file name, and
        // getInfoTime gives the server's timestamp in milliseconds.
        assertEquals(Arrays.asList("cam1", "motion", "snap1.jpg"), Arrays.asList(upload.getInfoDevice(), upload.getInfoType(), upload.getInfoFile()));
        long time = Long.parseLong(upload.getInfoTime());
        assertTrue(time > before);

        EventList list = new EventList(this::done, bob, "cam1");
        list.startEventListTask();
        assertTrue(await());
        assertEquals("1200", list.getStatusCode());
        assertEquals("snap1.jpg", list.getEventData()[0].file);
        EventDownload download = new EventDownload(this::done, bob, "cam1", "snap1.jpg");
        download.startEventDownloadTask();
        assertTrue(await());
        assertArrayEquals(snapshot, new URL(download.getDownloadURL()).openStream().readAllBytes());

        // The fifth argument is a millisecond time just after the uploaded event. The
        // cloud-recording event list then describes it as the event type plus the camera name.
        GetDeviceEventList cvr = new GetDeviceEventList(on(GetDeviceEventList.GetDeviceEventListListener.class), bob, "cam1", "",
                String.valueOf(time + 1000), "60000", "true");
        cvr.startGetDeviceEventListTask();
        assertTrue(await());
        GetDeviceEventList.DeviceEventList event = cvr.getDeviceRecordingList()[0];
        assertEquals("motion at Porch", event.description);
        GetEventDetail detail = new GetEventDetail(on(GetEventDetail.GetEventDetailListener.class), bob, event.id);
        detail.startGetEventDetailTask();
        assertTrue(await());
        assertEquals(event.snapshot, detail.getEventDetail().snapshot);
        // The range [time, time + 1000] contains only the uploaded event, and its first clip is
        // the same snapshot reference as in the event detail.
        GetLatestEventList latest = new GetLatestEventList(on(GetLatestEventList.GetLatestEventListListener.class), bob, "cam1",
                String.valueOf(time), String.valueOf(time + 1000));
        latest.startGetLatestEventListTask();
        assertTrue(await());
        assertEquals(event.snapshot, latest.getLatestEventList()[0].clips[0]);

        // Recordings are there only with the paid cloud-recording plan, cut to the range asked for.
        cloud.getHuzzaApi().addRecording("cam1", 1000, 61000);
        GetDeviceRecordingList unpaid = new GetDeviceRecordingList(on(GetDeviceRecordingList.GetDeviceRecordingListListener.class), bob,
                "cam1", "31000", "20000");
        unpaid.startGetDeviceRecordingListTask();
        assertTrue(await());
        // Without the cloud-recording plan the list is refused with this status, even though the
        // recording exists.
        assertEquals("1402", unpaid.getStatusCode());
        cloud.setCloudRecording("cam1", true);
        GetDeviceRecordingList videos = new GetDeviceRecordingList(on(GetDeviceRecordingList.GetDeviceRecordingListListener.class), bob,
                "cam1", "31000", "20000");
        videos.startGetDeviceRecordingListTask();
        assertTrue(await());
        assertEquals("1200", videos.getStatusCode());
        GetDeviceRecordingList.DeviceRecodringList video = videos.getDeviceRecordingList()[0];
        // Worked case: the span 20000 before 31000 starts at 11000, so the 1000..61000 recording
        // is cut to 11000..31000. The length comes back as "20", the 20000 ms in seconds.
        assertEquals(Arrays.asList("11000", "11000", "31000", "20"), Arrays.asList(videos.getMainStartTime(), video.start_time,
                video.end_time, video.length));
    }

    @Test
    public void cardFeedbackEmployeeClientDataAndPurchasesOnlyOnceGooglePlayHasTheOrder() throws Exception {
        String mac = deviceList(bob).get(0).mac;
        // One-element array so the lambda can hand back the card it was given. A local variable
        // could not be assigned inside the lambda.
        CardInfo[] edited = new CardInfo[1];
        new DeviceCardinfoEdit((ok, card) -> {
            edited[0] = card;
            done(ok);
        }, "card-7", bobUid, mac, "2", KEY, SIGN, TIME, "Front door").startDeviceCardinfoEditTask();
        assertTrue(await());
        assertEquals("Front door", edited[0].nickname);
        DeviceCardinfo cards = new DeviceCardinfo((ok, list) -> done(ok), mac, KEY, SIGN, TIME);
        cards.startDeviceCardinfoTask();
        assertTrue(await());
        assertEquals(Arrays.asList("card-7", "2", bobUid), Arrays.asList(cards.getDeviceCardinfo()[0].card_id,
                cards.getDeviceCardinfo()[0].index, cards.getDeviceCardinfo()[0].cloud_id));
        new DeviceCardinfoDelete((ok, card) -> done(ok), "card-7", mac, KEY, SIGN, TIME).startDeviceCardinfoDeleteTask();
        assertTrue(await());
        new DeviceCardinfoDelete((ok, card) -> done(ok), "card-7", mac, KEY, SIGN, TIME).startDeviceCardinfoDeleteTask();
        // The card is already gone, so a second delete of the same id reports failure.
        assertFalse(await());

        new Feedback(this::done, bob, KEY, "The night view is great").startFeedbackTask();
        assertTrue(await());
        assertEquals(List.of("The night view is great"), cloud.getHuzzaApi().getFeedback("bob"));
        // Dispatch times are in seconds, so now is divided down from milliseconds here.
        long now = System.currentTimeMillis() / 1000;
        cloud.getHuzzaApi().addDispatch("E7", mac, now + 3600);
        // One dispatch ends an hour from now and another ended a second ago, giving one "valid"
        // and one "expired" in the order they were added.
        cloud.getHuzzaApi().addDispatch("E7", "00:11:22:33:44:55", now - 1);
        EmployeeVerification employee = new EmployeeVerification(this::done, "E7", KEY, SIGN, TIME);
        employee.startEmployeeVerificationTask();
        assertTrue(await());
        assertEquals(Arrays.asList("valid", "expired"), Arrays.stream(employee.getReturnValue().dispatch_list).map(d -> d.status)
                .collect(Collectors.toList()));

        // A client-data report waits in the queue's saved storage and is sent by the next queue.
        List<String> finished = new ArrayList<>();
        WebApiTaskManager saving = new WebApiTaskManager(queueCallback(finished));
        // Both managers get the same storage names. The report added to the first is saved there,
        // and the second manager reads it back when it is built and enabled.
        saving.enableSavePendingTasks(context, "huzza", "tasks", "cipher");
        saving.addTask(new ClientDataReportTask(KEY, SIGN, TIME, "ice", bobUid, 1, 100, 200, 3000, 4000));
        WebApiTaskManager restored = new WebApiTaskManager(queueCallback(finished));
        restored.enableSavePendingTasks(context, "huzza", "tasks", "cipher");
        // The restored manager finds exactly the one saved report, and sends it when told to
        // execute.
        assertEquals(1, restored.executeAllPendingTasks());
        waitFor("the report", () -> finished.contains("all"));
        // 4000 is the last constructor argument, so the server stored the report's fields as sent.
        assertEquals(4000, cloud.getHuzzaApi().getClientData(bobUid).get(0).get("use_download_traffic").getAsLong());

        String purchase = "{\"orderId\":\"GPA.1\",\"productId\":\"cvr_30days\"}";
        UploadPurchase unverified = new UploadPurchase(this::done, bobUid, "cam1", "google", KEY, SIGN, TIME, purchase);
        unverified.startUploadPurchaseTask();
        assertTrue(await());
        // The server has no record of order GPA.1 yet, so the upload is refused and nothing is
        // added to the user's purchases.
        assertEquals("1402", unverified.getStatusCode());
        assertEquals(0, purchases(bobUid, "get_purchase_info").length());
        // Once the order is recorded as a Google Play order, the same upload succeeds.
        cloud.getHuzzaApi().recordPlayOrder("GPA.1", "cvr_30days");
        new UploadPurchase(this::done, bobUid, "cam1", "google", KEY, SIGN, TIME, purchase).startUploadPurchaseTask();
        assertTrue(await());
        assertEquals("cvr_30days", purchases(bobUid, "get_purchase_info").getJSONObject(0).getString("product_id"));
        // After the 30-day plan is bought, the first plan still on sale is the 365-day one.
        assertEquals("cvr_365days", purchases(bobUid, "available").getJSONObject(0).getString("product_id"));
    }

    /** Signs in through the ICE cloud's digest login; the token and the account's uid. */
    private String[] login(String user, String password) throws Exception {
        // The false argument is passed straight to digestLogin. On a failed sign-in json is null
        // and getJsonObj throws, failing the test.
        ElteraJson json = new ICEManager(context).digestLogin(user, password, false);
        JSONObject reply = (JSONObject) json.getJsonObj();
        return new String[] {reply.getJSONObject("global_session").getString("token"),
                reply.getJSONObject("info").getJSONObject("account").getString("uid")};
    }

    /**
     * Lists the devices visible to a token and asserts the call succeeded, so callers can index
     * into the result directly.
     */
    private List<DeviceList> deviceList(String token) throws InterruptedException {
        GetDeviceList list = new GetDeviceList(on(GetDeviceList.GetDeviceListListener.class), token, KEY, SIGN, TIME);
        list.startGetDeviceListTask();
        assertTrue(await());
        return Arrays.asList(list.getDeviceList());
    }

    /** The user's purchases (get_purchase_info) or the plans still on sale. */
    private org.json.JSONArray purchases(String uid, String which) throws Exception {
        String json;
        // "available" goes to GetPurchaseList, and any other value goes to GetPurchase. Both
        // replies hold their entries under "purchase_list".
        if (which.equals("available")) {
            GetPurchaseList list = new GetPurchaseList(this::done, uid, KEY, SIGN, TIME);
            list.startGetPurchaseListTask();
            assertTrue(await());
            assertEquals("1200", list.getStatusCode());
            json = list.getJsonResponse();
        } else {
            // Trailing 0 is passed as given. The three-argument callback only forwards its
            // boolean.
            GetPurchase bought = new GetPurchase((ok, code, body) -> done(ok), uid, KEY, SIGN, TIME, 0);
            bought.startGetPurchaseTask();
            assertTrue(await());
            assertEquals("1200", bought.getStatusCode());
            json = bought.getJsonResponse();
        }
        return new JSONObject(json).getJSONArray("purchase_list");
    }

    /** Records each finished task ("task success detail") and "all" when the queue is through. */
    private static WebApiTaskManager.Callback queueCallback(List<String> finished) {
        return new WebApiTaskManager.Callback() {
            @Override
            public void onTaskFinished(WebApiTask task, boolean success, String detail) {
                // task's toString is part of the entry, so tests match entries by building the
                // same string.
                finished.add(task + " " + success + " " + detail);
            }

            @Override
            public void onAllTaskFinished() {
                finished.add("all");
            }
        };
    }

    private String file(String name, byte[] content) throws Exception {
        File file = new File(context.getCacheDir(), name);
        // Overwrites any file of the same name in the cache directory, so each test can reuse
        // names.
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    /**
     * Method reference target for the SDK's listener interfaces whose single method takes a
     * boolean. It only stores the value for await().
     */
    private void done(boolean ok) {
        result = ok;
    }

    /** A listener whose ...Finish(boolean, ...) call gives the result await() returns; its other calls do nothing. */
    private <T> T on(Class<T> listener) {
        return listener.cast(Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener}, (proxy, method, args) -> {
            // Matches by name suffix, so every listener method ending in "Finish" must take the
            // success boolean as its first argument.
            if (method.getName().endsWith("Finish")) {
                done((Boolean) args[0]);
            }
            return null;
        }));
    }

    /** Runs the main looper until the listener has reported, and returns its result. */
    private boolean await() throws InterruptedException {
        // Only a non-null result ends the wait, and a listener that never reports leaves the
        // outcome to AppDriver.waitFor.
        waitFor("the SDK call", () -> result != null);
        boolean ok = result;
        // Clearing it makes the next await() wait for its own call, not return the previous result
        // at once.
        result = null;
        return ok;
    }
}
