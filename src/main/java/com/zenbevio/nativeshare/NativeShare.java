package com.zenbevio.nativeshare;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class NativeShare {

    /**
     * Holds only the latest share's id. A second share started before the first returns overwrites
     * it, so both results are reported under the newer id.
     */
    public static String currentActionId;
    public static String currentRequestId;

    /**
     * Both codes are 1. onActivityResult ignores its requestCode, and onRequestPermissionsResult
     * only checks for this value.
     */
    public final static int requestCode = 1;
    public final static int requestExternalPermissionCode = 1;

    /**
     * Stores the id first because the system reply arrives later in onRequestPermissionsResult. If
     * permission is already held, success is sent at once and no system prompt appears.
     */
    public static void RequestExternalPermission(String requestId){
        currentRequestId = requestId;

        if(!CheckExternalPermission()){
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestExternalPermissionCode);
        }else{
            UnityPlayer.UnitySendMessage("AY_ShareHelper", "OnGrantPermissionSuccessed", currentRequestId);
        }
    }

    public static int GetDeviceBuildVersion(){
        return Build.VERSION.SDK_INT;
    }

    public static boolean CheckExternalPermission()
    {
        // Before API 23 (M), permissions are granted at install time, so there is nothing to ask
        // at run time.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        else
        {
            int check_result = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ;
            return check_result == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Reports success if any returned entry is WRITE_EXTERNAL_STORAGE with a granted result at the
     * same index. Empty arrays, for example from an interrupted request, report
     * OnGrantPermissionFailed. permissions must not be null.
     */
    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if(requestCode == requestExternalPermissionCode)
        {
            boolean status = false;
            if(permissions.length > 0)
            {
                for(int index = 0; index < permissions.length; ++index)
                {
                    if(permissions[index].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            && grantResults.length > index && grantResults[index] == PackageManager.PERMISSION_GRANTED)
                    {
                        status = true;
                        break;
                    }
                }
            }

            String message = "OnGrantPermissionFailed";
            if(status)
            {
                message = "OnGrantPermissionSuccessed";
            }

            UnityPlayer.UnitySendMessage("AY_ShareHelper", message, currentRequestId);
        }
    }

    public static void ShareAllContentFromExternal(String action_id, String subject, String content, String content_url, String file_path, String target)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        boolean is_image_shared = false;
        if(file_path != null && !file_path.isEmpty())
        {
            Uri path = null;
            try
            {
                // The IllegalArgumentException catch leaves path null, which makes this a
                // text-only share.
                path = Uri.fromFile(new File(file_path));
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }

            if(path != null)
            {
                intent.putExtra(Intent.EXTRA_STREAM, path);
                intent.setType("image/*");
                is_image_shared = true;
            }
        }

        if(!is_image_shared)
        {
            intent.setType("text/plain");
        }

        // Joins content and URL with one newline only when both are present. "Hi" plus a URL gives
        // "Hi\n" followed by the URL, while an empty content gives the URL alone.
        String share_body = "";
        if(content != null && !content.isEmpty())
        {
            share_body += content;
        }

        if(content_url != null && !content_url.isEmpty())
        {
            if(!share_body.isEmpty())
            {
                share_body += "\n";
            }
            share_body += content_url;
        }

        intent.putExtra(Intent.EXTRA_TEXT, share_body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        currentActionId = action_id;
        // currentActionId is set just before launch so both the result callback and the failure
        // path report this share.
        StartShareActivityForResult(Intent.createChooser(intent, target));
    }

    /**
     * Same body rules as ShareAllContentFromExternal, but the image goes through
     * GetShareIntentWithImage, so a missing file becomes a text share. Per-app grants are added
     * only when a stream is attached.
     */
    public static void ShareAllContent(String action_id, String subject, String content, String content_url, String file_path, String target)
    {
        Intent intent = GetShareIntentWithImage(file_path);

        if(!intent.hasExtra(Intent.EXTRA_STREAM))
        {
            intent.setType("text/plain");
        }

        String share_body = "";
        if(content != null && !content.isEmpty())
        {
            share_body += content;
        }

        if(content_url != null && !content_url.isEmpty())
        {
            if(!share_body.isEmpty())
            {
                share_body += "\n";
            }
            share_body += content_url;
        }

        intent.putExtra(Intent.EXTRA_TEXT, share_body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        if(intent.hasExtra(Intent.EXTRA_STREAM))
        {
            GrantUriPermission(intent);
        }

        currentActionId = action_id;
        StartShareActivityForResult(Intent.createChooser(intent, target));
    }

    public static void ShareFromExternal(String action_id, String subject, String file_path, String target)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        boolean is_image_shared = false;
        if(file_path != null && !file_path.isEmpty())
        {
            Uri path = null;
            try
            {
                path = Uri.fromFile(new File(file_path));
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }

            if(path != null)
            {
                intent.putExtra(Intent.EXTRA_STREAM, path);
                intent.setType("image/*");
                is_image_shared = true;
            }
        }

        if(!is_image_shared)
        {
            intent.setType("text/plain");
        }

        intent.putExtra(Intent.EXTRA_TEXT, subject);
        currentActionId = action_id;
        StartShareActivityForResult(Intent.createChooser(intent, target));
    }

    /**
     * FileProvider variant with the subject as text. GrantUriPermission does nothing when no image
     * was attached.
     */
    public static void Share(String action_id, String subject, String filePath, String target)
    {
        Intent intent = GetShareIntentWithImage(filePath);

        if(!intent.hasExtra(Intent.EXTRA_STREAM))
        {
            intent.setType("text/plain");
        }

        intent.putExtra(Intent.EXTRA_TEXT, subject);
        GrantUriPermission(intent);
        currentActionId = action_id;
        StartShareActivityForResult(Intent.createChooser(intent, target));
    }

    /**
     * Targets the Facebook package directly, without a chooser. If it is not installed, the launch
     * throws, and StartShareActivityForResult catches it and reports OnNegative.
     */
    public static void ShareWithFacebook(String action_id, String subject, String filePath)
    {
        Intent intent = GetShareIntentWithImage(filePath);

        if(!intent.hasExtra(Intent.EXTRA_STREAM))
        {
            intent.setType("text/plain");
        }

        intent.putExtra(Intent.EXTRA_TEXT, subject);
        intent.setPackage("com.facebook.katana");
        GrantUriPermission(intent);
        currentActionId = action_id;
        StartShareActivityForResult(intent);
    }

    public static void ShareWithTwitter(String action_id, String subject, String filePath)
    {
        Intent intent = GetShareIntentWithImage(filePath);

        if(!intent.hasExtra(Intent.EXTRA_STREAM))
        {
            intent.setType("text/plain");
        }

        intent.putExtra(Intent.EXTRA_TEXT, subject);
        intent.setPackage("com.twitter.android");
        // Pins the exact composer activity, so the share fails and reports OnNegative when that
        // component is absent.
        intent.setClassName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
        GrantUriPermission(intent);
        currentActionId = action_id;
        StartShareActivityForResult(intent);
    }


    public static void ShareWithEMail(String action_id, String subject, String emailText, String filePath, String target)
    {
        Intent intent = GetShareIntentWithImage(filePath);
        intent.setType("message/rfc822");

        if(!intent.hasExtra(Intent.EXTRA_STREAM))
        {
            intent.setType("text/plain");
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, emailText);
        GrantUriPermission(intent);
        currentActionId = action_id;
        StartShareActivityForResult(Intent.createChooser(intent, target));
    }

    /**
     * HTML variant. divideText must be non-null. Its CRLF or LF line breaks become <br />, and
     * emailText becomes both the link target and the link text. For example, "a\nb" and u give
     * "<p>a<br />b</p><a href=\"u\">u</a>", which Html.fromHtml turns into styled text.
     */
    public static void ShareWithEMail(String action_id, String subject, String divideText, String emailText, String filePath, String target)
    {
        Intent intent = GetShareIntentWithImage(filePath);
        intent.setType("message/rfc822");

        if(!intent.hasExtra(Intent.EXTRA_STREAM))
        {
            intent.setType("text/plain");
        }

        String tempEmailText = "";
        tempEmailText += String.format("<p>%s</p>", divideText.replaceAll("(\r\n|\n)", "<br />"));
        tempEmailText += String.format("<a href=\"%s\">%s</a>", emailText, emailText);

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(tempEmailText));
        GrantUriPermission(intent);
        currentActionId = action_id;
        StartShareActivityForResult(Intent.createChooser(intent, target));
    }

    public static void ShareWithSMS(String action_id, String subject, String filePath, String target)
    {
        Intent intent = GetShareIntentWithImage(filePath);

        if(!intent.hasExtra(Intent.EXTRA_STREAM))
        {
            intent.setType("text/plain");
        }

        intent.putExtra(Intent.EXTRA_TEXT, subject);
        // The text is sent twice, as EXTRA_TEXT and as "sms_body", so apps that read either key
        // get it.
        intent.putExtra("sms_body", subject);
        GrantUriPermission(intent);
        currentActionId = action_id;
        StartShareActivityForResult(Intent.createChooser(intent, target));
    }

    /**
     * Any result other than RESULT_OK, including cancel, becomes OnNegative. requestCode and data
     * are not inspected.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK)
        {
            UnityPlayer.UnitySendMessage("AY_ShareHelper", "OnPositive", currentActionId);
        }
        else
        {
            UnityPlayer.UnitySendMessage("AY_ShareHelper", "OnNegative", currentActionId);
        }
    }

    /**
     * A launch that throws reports OnNegative at once, so Unity still gets an answer when no
     * activity can handle the intent.
     */
    private static void StartShareActivityForResult(Intent intent)
    {
        try
        {
            safedk_Activity_startActivityForResult(UnityPlayer.currentActivity, intent, requestCode);
        }
        catch(Exception e)
        {
            UnityPlayer.UnitySendMessage("AY_ShareHelper", "OnNegative", currentActionId);
            e.printStackTrace();
        }
    }

    /**
     * Launches without a result callback. Failures are only printed and nothing is sent to Unity.
     */
    private static void StartShareActivity(Intent intent)
    {
        try
        {
            safedk_Activity_startActivity(UnityPlayer.currentActivity, intent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Starts from a bare ACTION_SEND intent. The type, stream and grant flags are added only when
     * the path is non-empty, the file exists and a content URI can be made. Otherwise the intent
     * has no type, and callers set text/plain.
     */
    private static Intent GetShareIntentWithImage(String file_path)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if(file_path != null && !file_path.isEmpty())
        {
            File file = new File(file_path);

            if(file.exists()) {
                Uri path = null;
                try {
                    // The authority is the package name plus ".fileprovider". getUriForFile throws
                    // IllegalArgumentException for files outside the provider's configured paths,
                    // which leaves path null and the share text-only.
                    path = FileProvider.getUriForFile(UnityPlayer.currentActivity, String.format("%s.fileprovider", UnityPlayer.currentActivity.getPackageName()), file);
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }

                if (path != null) {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, path);
                    try {
                        // If adding the full flag set throws IllegalArgumentException, the catch
                        // falls back to plain read and write grants.
                        intent.addFlags(
                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        );
                    }
                    catch (IllegalArgumentException e)
                    {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        e.printStackTrace();
                    }
                }
            }
        }
        return intent;
    }

    /**
     * Called with the inner intent, before it is wrapped in a chooser. That way the query matches
     * the apps that can actually receive the share.
     */
    private static void GrantUriPermission(Intent intent)
    {
        if (intent.hasExtra(Intent.EXTRA_STREAM))
        {
            Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
            if (uri != null)
            {
                // Each activity that resolves the intent gets read and write access to the URI.
                // Apps that do not match this query get no grant from this loop.
                List<ResolveInfo> resInfoList = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList)
                {
                    String packageName = resolveInfo.activityInfo.packageName;
                    UnityPlayer.currentActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // One fixed chooser package is granted access as well, whether or not it appeared
                // in the query result.
                UnityPlayer.currentActivity.grantUriPermission( "com.amazon.unifiedshare.actionchooser" , uri , Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }

    /**
     * Logs through the SafeDK Logger, then launches for a result. A null intent is skipped, so no
     * result and no Unity message follow.
     */
    public static void safedk_Activity_startActivityForResult(Activity activity, Intent intent, int requestCode)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void safedk_Activity_startActivity(Activity activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
