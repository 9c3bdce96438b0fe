/*
 * Walks an app through runtime permission requests one permission at a time and reports when every
 * required one is granted. init builds the list of ungranted permissions from the permissions
 * array. isNeedrequestPermissons asks for the first entry with request code 1. The activity
 * forwards the result to onRequestPermissionsResult, which drops a granted entry and asks for the
 * next, or shows a dialog on denial. After repeated refusals the dialog sends the user to the
 * app's system settings, and onActivityForResult rebuilds the list on return. The listener, the
 * list and the refusal count live on the one shared instance from getDefault.
 */
package com.obmenia.sdk.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.obmenia.sdk.dialog.CommonDialog;
import com.obmenia.sdk.log.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * @see PermissionManager 可通过【@link {@link PermissionManager#addPermission(String)}】来添加权限， 默认支持以下权限
 * <p>
 *  {@link Manifest.permission#WRITE_EXTERNAL_STORAGE}
 * </p>
 * <p>
 * {@link Manifest.permission#READ_EXTERNAL_STORAGE}
 * </p>
 * <p>
 *{@link Manifest.permission#READ_PHONE_STATE}
 *</p>
 */
@Deprecated
public  class PermissionManager {
    /**
     * Request code for the app-settings screen. onActivityForResult only acts on results carrying
     * this code, while the runtime permission requests use 1.
     */
    public final static int PERMISSIONREQUEST = 10086;

    /**
     * Listener kept from the first result that reached the per-permission path, so
     * onActivityForResult can notify it after the settings screen returns. clear sets it back to
     * null once it has been notified.
     */
    PermissionListener mPermissionLinstener;

    private static PermissionManager instance;
    /**
     * Counts taps on the dialog's right button across all denials. It starts at 0 and only goes
     * back to 0 when a new instance is created after onDestroy.
     */
    private int mRejectTime = 0;

    /**
     * Creates the shared instance on first use, or again after onDestroy has cleared it. Every
     * caller shares its list, count and listener.
     */
    public static PermissionManager getDefault(){
        if(instance == null){
            synchronized (PermissionManager.class){
                instance = new PermissionManager();
            }
        }
        return instance;
    }
    /**
     * 支持的权限
     */
    private String[] permissions ={
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };


    /**
     *
     * @see  PermissionManager#init(Context) 进行初始化， 初始化的时候会判断是否添加此权限
     * @param permission 权限的字符串
     * @return
     */
    public PermissionManager addPermission(String permission){
        // Copies the current array into a list, appends the new entry and replaces the array, so
        // the entry is only seen by init calls made afterwards. No check is made for an existing
        // entry: adding WRITE_EXTERNAL_STORAGE again gives a four-entry array holding it twice.
        List<String> list = new ArrayList<>();
        List<String> oldList = Arrays.asList(permissions);
        list.addAll(oldList);
        list.add(permission);
        permissions = new String[list.size()];
        list.toArray(permissions);
        return this;
    }
    /**
     * 未授予的权限列表
     */
    private List<String> unGrantedPermissionList = new ArrayList<>();


    /**
     *  进行相关权限的验证，
     *  然后再调用【@link {@link PermissionManager#isNeedrequestPermissons(Activity)}】方法
     * @param context 上下文
     */
    public void init(Context context){
        initUnGrantedList(context);
    }

    /**
     *  将【@link #permissions】中未授予的权限加入List中
     * @param context
     */
    private void initUnGrantedList(Context context){
        // Cleared first, so a repeated init rebuilds the list rather than adding to it. The list
        // keeps the order of the permissions array, which fixes the order in which permissions are
        // requested.
        unGrantedPermissionList.clear();
        for (int i = 0;i<permissions.length;i++){
            if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                unGrantedPermissionList.add(permissions[i]);
            }
        }
    }

    /**
     *
     * @param activity
     * @return 是否需要开启申请权限界面,如果不需要申请权限,直接执行加载相关资源操作
     */
    public boolean isNeedrequestPermissons(Activity activity){
        // Runtime requests exist only from Android 6.0 (M). Below that this returns false, so
        // callers carry on as if nothing needed asking.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            Log.i("Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
            if(unGrantedPermissionList.size()==0){
                return false;
            }else{
                //逐个申请权限
                String permission = unGrantedPermissionList.get(0);
                Log.i("requestPermissions is "+permission);
                // Only the head of the list is requested, with request code 1, which
                // onRequestPermissionsResult matches. The entry stays in the list until a grant
                // removes it.
                ActivityCompat.requestPermissions(activity, new String[]{permission},1);
                return true;
            }
        }
        return false;
    }
    /**
     * 检测默认权限是否都已授予
     * @param activity
     */
    public boolean isPermissionResultByGranted(Activity activity){
        // Checks only the three built-in permissions, whatever addPermission has added. If any one
        // of them is not granted, the result is false.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }else{
            return false;
        }

    }
    /**
     * Logs the grant state of each of the three built-in permissions.
     */
    private void checkAllpermission(Activity activity){
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.i("READ_EXTERNAL_STORAGE is GRANTED");
        }else{
            Log.i("READ_EXTERNAL_STORAGE is denied");
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.i("WRITE_EXTERNAL_STORAGE is GRANTED");
        }else{
            Log.i("WRITE_EXTERNAL_STORAGE is denied");
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            Log.i("READ_PHONE_STATE is GRANTED");
        }else{
            Log.i("READ_PHONE_STATE is denied");
        }

    }

    /**
     * @see  Activity
     * requestPermissionCode == 1 进行的处理
     * @param weakReference  Activity 的弱引用
     * @param requestCode  请求权限的返回码
     * @param permissions    permissions 申请的权限列表
     * @param grantResults   申请权限的结果
     * @param permissionListener  权限监听事件
     *
     */
    public void onRequestPermissionsResult(WeakReference weakReference, int requestCode, String[] permissions,
                                           int[] grantResults, PermissionListener permissionListener) {
        // Results with any request code other than 1 are ignored, PERMISSIONREQUEST included.
        switch (requestCode) {
            case 1: {
                // Without a listener nothing is recorded or requested, so the request chain stops
                // here.
                if(permissionListener == null) {
                    return;
                }
                // An empty list means init found nothing to ask for, so the listener is told at
                // once.
                if(unGrantedPermissionList.size()==0){
                    //说明从初始就全部获取过了， 无需再进行判断
                    permissionListener.onAllPermissionGranted();
                    clear();
                }else{
                    // An empty permissions or grantResults array, as Android delivers for an
                    // interrupted request, ends the chain without changing the list.
                    if (permissions.length == 0) {
                        return;
                    }
                    if(grantResults.length ==0)
                    {
                        return;
                    }
                    // Only the first listener is stored. Later calls leave the stored one in
                    // place.
                    if(mPermissionLinstener == null){
                        mPermissionLinstener = permissionListener;
                    }
                    // The caller holds the activity weakly. If it has been collected, there is
                    // nothing to show a dialog or request on.
                    final Activity activity = (Activity) weakReference.get();
                    if(activity == null){
                        return;
                    }
                    // Only the first result is read, matching the single-permission requests this
                    // class makes. A denial leaves the entry at the head of the list, so the
                    // dialog can ask for it again.
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        /* 判断是否被拒绝授权 */
                        Log.i("denied permission ");

                        logPermissionList();
                        String permissionStr = permissions[0];
                        Log.i("requestPermissions is "+permissionStr);

                        //先弹窗 让用户选择申请权限 还是自己手动开启权限
                        showRequestDialog(activity,permissionStr);
                    }
                    else if (grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                        /* 已授权 */
                        unGrantedPermissionList.remove(0);
                        Log.i("granted permission ");
                        logPermissionList();
                        // With three entries and the first granted, removing the head leaves two,
                        // and the new head is requested. When none remain, the listener is told
                        // and then dropped.
                        if(unGrantedPermissionList.size() == 0){
                            permissionListener.onAllPermissionGranted();
                            clear();
                        }else{
                            String permissionStr = unGrantedPermissionList.get(0);
                            Log.i("requestPermissions is "+permissionStr);
                            ActivityCompat.requestPermissions(activity, new String[]{permissionStr},1);
                        }
                    }
                }


            }
            break;
        }
    }
    /**
     * Logs each permission still waiting to be granted.
     */
    private void logPermissionList(){
        for(int i =0;i<unGrantedPermissionList.size();i++){
            Log.i("剩下的申请的权限是： "+unGrantedPermissionList.get(i));
        }
    }

    /**
     *  提示用户需要申请权限  询问是否进行权限申请
     * @param activity
     */
    private void showRequestDialog(final Activity activity, final String permisson){
        String content = seletPermissionMsg(permisson);

        final CommonDialog commonDialog = CommonDialog.getInstance();
        commonDialog.setContent(content)
                .setTitle("权限设置")
                .setDiaCancelable(false)
                .setLiftClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button set through setLiftClickListener closes the dialog and
                        // finishes the activity.
                        commonDialog.dismiss();
                        activity.finish();
                    }
                }).setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonDialog.dismiss();
                // The first three right-button taps (count 0, 1, 2) ask again through the runtime
                // request. From the fourth tap on, the app-settings screen opens and its return is
                // handled in onActivityForResult. The count rises after each tap either way.
                if(mRejectTime<3){
                    isNeedrequestPermissons(activity);
                }else{
                    toSetPermission(activity);
                }
                mRejectTime++;
            }
        }).show(activity.getFragmentManager(),"showRequestDialog");
    }

    private void toSetPermission(final Activity activity){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Addresses this app's details page in system settings by a package URI. The result comes
        // back tagged with PERMISSIONREQUEST.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent,PERMISSIONREQUEST);
    }

    /**
     *  根据被拒绝的权限生成弹窗提示内容
     * @param permisson
     * @return
     */
    private String seletPermissionMsg(String permisson){
        String msg = "当前游戏缺少必要的";
        // A permission outside the three built-in ones adds no name, leaving only the opening and
        // closing text.
        switch (permisson){
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                msg+="读取储存卡权限";
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                msg+="写入储存卡权限";
                break;
            case Manifest.permission.READ_PHONE_STATE:
                msg+="获取手机信息权限";
                break;
        }
        msg +=",请您允许所需要的权限才能正常游戏，请点击【确定】按钮进行权限授权";
        return msg;
    }

    /**
     *  requestCode == PERMISSIONREQUEST  再次进行监听进行判断
     * @param activity   当前的Activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityForResult(Activity activity,int requestCode, int resultCode, Intent data) {
        Log.i("onActivityForResult ");
        // Back from settings, the list is rebuilt from the live grant state. If anything is still
        // missing, the head is requested again and its result goes back through
        // onRequestPermissionsResult.
        if(requestCode == PERMISSIONREQUEST){
            //是否申请成功
            init(activity);

            boolean isRequest = isNeedrequestPermissons(activity);
            if(!isRequest){
                //全部都申请成功
                if(mPermissionLinstener != null){
                    mPermissionLinstener.onAllPermissionGranted();
                    clear();
                }
            }
        }
    }
    public void onDestroy(){
        // Drops the shared instance, so the next getDefault starts with an empty list, a zero
        // count and no listener.
        instance = null;
    }
    private void clear(){
        this.mPermissionLinstener = null;
    }
}
