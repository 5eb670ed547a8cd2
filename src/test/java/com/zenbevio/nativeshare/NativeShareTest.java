/*
 * Tests NativeShare's permission calls and share intents by reading back what the plug-in starts
 * on UnityMainActivity under Robolectric. Each share must start an activity for result with
 * request code 1, either a chooser wrapping an ACTION_SEND intent or the send intent itself.
 * shared() unwraps that intent and stores the started request, so a test can also inspect the
 * chooser or feed a result back. Permission answers, share results and missing target apps are
 * reported as UnitySendMessage lines of the form AY_ShareHelper, method and id separated by tabs,
 * which messages() collects in the order they were logged.
 */
package com.zenbevio.nativeshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.unity3d.player.UnityMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeShareTest {

    /**
     * This is the only permission the plug-in is expected to request and check.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private UnityMainActivity activity;
    /**
     * Overwritten by each shared() call; tests read it afterwards to reach the outer chooser
     * intent or to return a result for it.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(UnityMainActivity.class).setup().get();
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Only lines under UnityPlayer.TAG are kept, so other log output cannot shift the indexes
        // the tests compare.
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(line.msg);
        }
        return messages;
    }

    /** The SEND intent of the share just started for result with request code 1, out of its chooser if any. */
    private Intent shared() {
        started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 marks a share. The result test relies on it to tell a share result apart
        // from one with code 2.
        assertEquals(1, started.requestCode);
        Intent intent = started.intent;
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // In the chooser case the send intent travels as the chooser's EXTRA_INTENT extra.
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    @Test
    public void storagePermissionIsAskedForAndTheAnswerReported() {
        assertEquals(Build.VERSION.SDK_INT, NativeShare.GetDeviceBuildVersion());
        // Robolectric grants no permissions by default, so the check starts out false.
        assertFalse(NativeShare.CheckExternalPermission());

        NativeShare.RequestExternalPermission("r1");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);

        // Of these four answers, only the three with request code 1 may be reported: granted gives
        // OnGrantPermissionSuccessed, denied gives OnGrantPermissionFailed, and empty arrays also
        // give Failed, while code 2 must log nothing.
        activity.onRequestPermissionsResult(1, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        activity.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The id passed to RequestExternalPermission comes back as the last field of each line.
        assertEquals(List.of("AY_ShareHelper\tOnGrantPermissionSuccessed\tr1",
                "AY_ShareHelper\tOnGrantPermissionFailed\tr1",
                "AY_ShareHelper\tOnGrantPermissionFailed\tr1"), messages());

        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        assertTrue(NativeShare.CheckExternalPermission());
        // Once the permission is held, success must be reported at once, with no
        // onRequestPermissionsResult call, as the fourth message.
        NativeShare.RequestExternalPermission("r2");
        assertEquals("AY_ShareHelper\tOnGrantPermissionSuccessed\tr2", messages().get(3));
    }

    /**
     * Every share of a saved file is in this one test: FileProvider keeps the roots it first read in
     * a static cache, and Robolectric gives each test a new files directory.
     */
    @Test
    public void shareThroughTheFileProviderAttachesAContentUri() throws IOException {
        File saved = new File(activity.getFilesDir(), "board.png");
        // The file only has to exist and stays empty; createNewFile returns false if it is already
        // there.
        assertTrue(saved.createNewFile());
        String image = saved.getPath();
        NativeShare.ShareAllContent("a1", "New record", "I found 12 words", "https://example.com/game", image, "Share via");
        Intent intent = shared();
        assertEquals("Share via", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("image/*", intent.getType());
        // A file under getFilesDir must be attached as a content Uri ending in /files/board.png,
        // not as a file Uri.
        assertEquals(Uri.parse("content://com.prilator.games.wordjourney.fileprovider/files/board.png"),
                intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The receiving app cannot read a content Uri without this grant.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The text and the link are joined by a single newline.
        assertEquals("I found 12 words\nhttps://example.com/game", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("New record", intent.getStringExtra(Intent.EXTRA_SUBJECT));

        // A missing file drops the attachment and the type falls back to text/plain. With empty
        // text only the link remains, with no leading newline.
        NativeShare.ShareAllContent("a2", "New record", "", "https://example.com/game", "/no/such/file.png", "Share via");
        intent = shared();
        assertEquals("text/plain", intent.getType());
        assertFalse(intent.hasExtra(Intent.EXTRA_STREAM));
        assertEquals("https://example.com/game", intent.getStringExtra(Intent.EXTRA_TEXT));

        NativeShare.Share("a3", "Play with me", image, "Share via");
        intent = shared();
        assertEquals("image/*", intent.getType());
        // Share, which takes no subject or link, must still attach the saved file through a
        // content Uri.
        assertEquals("content", ((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertEquals("Play with me", intent.getStringExtra(Intent.EXTRA_TEXT));

        // The e-mail share with an attachment uses the message/rfc822 type and keeps subject and
        // text as separate extras.
        NativeShare.ShareWithEMail("e1", "New record", "I found 12 words", image, "Mail");
        intent = shared();
        assertEquals("message/rfc822", intent.getType());
        assertEquals("New record", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I found 12 words", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFromExternalAttachesTheFilePathAsIs() {
        // The from-external variants turn the path into a file Uri exactly as given. An empty link
        // adds nothing to the text.
        NativeShare.ShareAllContentFromExternal("a1", "New record", "I found 12 words", "", "/sdcard/board.png", "Share via");
        Intent intent = shared();
        assertEquals("image/*", intent.getType());
        assertEquals(Uri.parse("file:///sdcard/board.png"), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("I found 12 words", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("New record", intent.getStringExtra(Intent.EXTRA_SUBJECT));

        // An empty image path means no attachment and a text/plain share.
        NativeShare.ShareFromExternal("a2", "Play with me", "", "Share via");
        intent = shared();
        assertEquals("text/plain", intent.getType());
        assertFalse(intent.hasExtra(Intent.EXTRA_STREAM));
        assertEquals("Play with me", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareToOneAppTargetsItAndReportsNegativeWhenItIsMissing() {
        // ShareWithFacebook must address its target by package name, while ShareWithTwitter below
        // uses an explicit component.
        NativeShare.ShareWithFacebook("f1", "Play with me", null);
        assertEquals("com.facebook.katana", shared().getPackage());
        NativeShare.ShareWithTwitter("t1", "Play with me", null);
        assertEquals("com.twitter.android/.composer.ComposerActivity", shared().getComponent().flattenToShortString());
        // While Robolectric does not check that the targets exist, both starts go through and
        // nothing is reported.
        assertTrue(messages().isEmpty());

        // With activity checks on, starting an intent that no installed activity matches fails,
        // and each share must then report OnNegative with its own id instead of throwing.
        shadowOf(activity.getApplication()).checkActivities(true);
        NativeShare.ShareWithFacebook("f2", "Play with me", null);
        NativeShare.ShareWithTwitter("t2", "Play with me", null);
        assertEquals(List.of("AY_ShareHelper\tOnNegative\tf2", "AY_ShareHelper\tOnNegative\tt2"), messages());
    }

    @Test
    public void shareByHtmlEmailAndSms() {
        // With a link this overload sends text/plain whose EXTRA_TEXT is a Spanned. Its text must
        // begin with the message, line break kept, and its first URLSpan must hold the link.
        NativeShare.ShareWithEMail("e2", "New record", "I found\n12 words", "https://example.com/game", null, "Mail");
        Intent intent = shared();
        assertEquals("text/plain", intent.getType());
        Spanned html = (Spanned) intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertTrue(html.toString().startsWith("I found\n12 words"));
        URLSpan[] links = html.getSpans(0, html.length(), URLSpan.class);
        assertEquals("https://example.com/game", links[0].getURL());

        NativeShare.ShareWithSMS("s1", "Play with me", null, "Message");
        intent = shared();
        assertEquals("Play with me", intent.getStringExtra(Intent.EXTRA_TEXT));
        // The message must appear both in EXTRA_TEXT and in the "sms_body" extra.
        assertEquals("Play with me", intent.getStringExtra("sms_body"));
    }

    @Test
    public void theShareResultComingBackToTheActivityIsReported() {
        NativeShare.ShareFromExternal("a1", "Play with me", null, "Share via");
        shared();
        // receiveResult delivers the result to the activity for the request that started
        // started.intent, and RESULT_OK must be reported as OnPositive with that share's id.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        NativeShare.ShareFromExternal("a2", "Play with me", null, "Share via");
        shared();
        // RESULT_CANCELED must be reported as OnNegative.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        Intent other = new Intent("other.ACTION");
        // A result for request code 2 does not belong to a share and must log nothing, so the list
        // holds just two lines.
        activity.startActivityForResult(other, 2);
        shadowOf(activity).receiveResult(other, Activity.RESULT_OK, null);
        assertEquals(List.of("AY_ShareHelper\tOnPositive\ta1", "AY_ShareHelper\tOnNegative\ta2"), messages());
    }
}
