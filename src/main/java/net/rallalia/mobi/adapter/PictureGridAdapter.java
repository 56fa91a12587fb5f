/*
 * Shows work-order pictures as a grid of Base64 thumbnails and runs the dialogs for viewing,
 * downloading and deleting them. getView packs each picture's id, thumbnail, comment, file name
 * and last-modified time into one delimited tag string. The shared click and long-click listeners
 * split that string to open the detail or delete dialog. Delete and download build a signed header
 * on the shared CustomHeader.header and call RestService with this adapter as callback, so results
 * return through onSuccess and onFailure keyed by service mode. A successful download is recorded
 * in Transaction, and the download dialog checks that record first to reopen the local file
 * instead of fetching again. The context must be a BaseActivity that is also a FragmentActivity,
 * because it is cast to both.
 */
package net.rallalia.mobi.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.fragment.PicturesFragment;
import net.rallalia.mobi.model.DownloadPictureModel;
import net.rallalia.mobi.model.PictureModelNew;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as its own RestCallback, so every request started here reports back to this instance, which
 * uses the stored context to show alerts and reach the fragment manager.
 */
public class PictureGridAdapter extends BaseAdapter implements RestCallback{
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference, not copied: the caller's list is the one counted and read, so changes to
     * it show once the adapter is told the data changed.
     */
    private ArrayList<PictureModelNew.Datum> items;


    public PictureGridAdapter(Context c, ArrayList<PictureModelNew.Datum> items) {
        mContext = c;    this.items=items;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            try{
                // The tag is split on the same delimiter getView joins it with: index 0 is the id,
                // 3 the file name and 4 the last-modified string. A view without that tag, or one
                // with too few fields, throws, and the long press is ignored.
                String[] valueArr = v.getTag().toString().split("#%#%");
                showDeleteDialog(valueArr[0],valueArr[3],valueArr[4]);
            }catch (Exception ex){}
            // Returning true consumes the long press, so the ordinary click listener does not also
            // fire and open the detail dialog.
            return true;
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String[] valueArr = v.getTag().toString().split("#%#%");
                // The detail dialog takes the comment last, so index 2 (comment) is passed after
                // index 3 (file name) to match its parameter order.
                showPictureDetailDialog(valueArr[0],valueArr[1],valueArr[3],valueArr[2]);
            }catch (Exception ex){}
        }
    };



    // binds the picture thumbnail and its name to the grid cell
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        // A new cell is inflated only when there is no view to recycle. The two listeners are
        // attached once here and keep working after recycling because they read the tag at click
        // time rather than a captured position.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.inflate_picture, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.pictureLayout = (RelativeLayout) convertView.findViewById(R.id.imageLayout);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView_picture);
            holder.picName= (TextView) convertView.findViewById(R.id.picName);

            holder.pictureLayout.setOnLongClickListener(longClickListener);
            holder.pictureLayout.setOnClickListener(clickListener);

        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Both views first get the position as tag; for pictureLayout this is replaced further
        // down by the delimited string the listeners actually parse.
        holder.pictureLayout.setTag(position);
        holder.imageView.setTag(position);



        PictureModelNew.Datum item  = items.get(position);

        String pictureId = String.valueOf(item.getId());

        String thumbNail = item.getThumbnail();
        String comments = item.getComment();
        String fileName = item.getFilename();
        String lastModified = item.getLastModified();

        // The thumbnail arrives Base64 encoded and is decoded to image bytes, then to a bitmap; if
        // the bytes are not a decodable image, BitmapFactory returns null and the cell shows no
        // image.
        byte[] decodedString = Base64.decode(thumbNail, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        holder.imageView.setImageBitmap(decodedByte);



        LogUtils.v("PIC ID", pictureId);


        // id, thumbnail, comment, file name and last modified date, read back by the click listeners
        String valueForTag = pictureId + "#%#%" + thumbNail + "#%#%" + comments + "#%#%" + fileName+"#%#%"+lastModified;

        //Setting up values...
        holder.pictureLayout.setTag(valueForTag);
        holder.picName.setText(fileName);

        // The indicator must be cleared in the else branch, since a recycled cell may still carry
        // the icon set for an earlier picture that had a comment.
        if(comments.length() > 0){
            holder.picName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.icon_comment_indicator, 0);
        }else{
            holder.picName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        return convertView;
    }




    /**
     * Builds the confirmation dialog for deleting a picture, including how long the 12-hour window
     * after the last change still runs; deletion starts only if the user accepts.
     */
    private void showDeleteDialog(final String pictureId,String pictureName,String lastModified){
        final Dialog dialog = new Dialog(mContext);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.inflate_delete_image);
        TextView tvMessage= (TextView) dialog.findViewById(R.id.textView2);
        TextView textViewTime= (TextView) dialog.findViewById(R.id.textViewTime);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.textView_cancel);
        TextView tvAccept= (TextView) dialog.findViewById(R.id.textview_delete);

        // The layout's message text is a format pattern, and the picture name is substituted into
        // it.
        String message= tvMessage.getText().toString();
        message = String.format(message,pictureName);
        tvMessage.setText(message);


        // The last-modified string must match this pattern, time-zone name included; otherwise
        // parse throws, the exception is logged and timeLeft stays empty.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        String timeLeft="";
        Date now = new Date();
        try {
            // remaining time until 12 hours after the last modification
            Date modifiedDate = formatter.parse(lastModified);
            long millisLeft=(modifiedDate.getTime() + 43200000) -  now.getTime();
            Date validTill = new Date();
            validTill.setTime(modifiedDate.getTime()+43200000);

            // Worked example: with 5,400,000 ms left, hrs is 1 and mts is (5,400,000 mod
            // 3,600,000) / 60,000 = 30, giving " 1:30 Hrs". Minutes are not zero-padded, so
            // 7,500,000 ms gives " 2:5 Hrs". Exactly one hour or less shows " < 1 Hr", and a
            // window that has passed leaves the text empty.
            if(millisLeft>0)
            {
                if(millisLeft > (60 * 60 *1000))
                {
                    long hrs = millisLeft/(60 * 60 *1000);
                    long mts = (millisLeft%(60 * 60 *1000))/(60 * 1000);

                    timeLeft = " "+hrs+":"+mts+" Hrs";
                }else
                {
                    timeLeft=" < 1 Hr";
                }
            }
        } catch (Exception e) {
            Log.d("PictureDelete",e.getMessage());
        }

        // The remaining time, empty or not, is formatted into the layout's time text the same way,
        // and the dialog is shown either way.
        message= textViewTime.getText().toString();
        message=String.format(message,timeLeft);
        textViewTime.setText(message);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the request starts; the outcome arrives later
                // through onSuccess or onFailure in DELETE_PIC mode.
                dialog.dismiss();
                deletePicture(pictureId);
            }
        });

        dialog.show();

    }



    @Override
    public void onFailure(RetrofitError e, GlobalVariables.SERVICE_MODE mode) {
        // Failures are routed by the mode passed to MyCallback when the request was made.
        switch (mode) {
            case DELETE_PIC:
                Log.d("Picture",e.getMessage());
                // Connection problems are recognised by exception class names appearing in the
                // error text; any other delete failure opens the dialog from showExpiredDialog.
                if(e.toString().contains("java.net.UnknownHostException") || e.toString().contains("java.net.SocketTimeoutException")
                        || e.toString().contains("javax.net.ssl.SSLException") || e.toString().contains("java.net.ConnectException")) {
                    UtilityDialog.openAlert(mContext, mContext.getResources().getString(R.string.newrok_failure), mContext.getResources().getString(R.string.check_internet));
                }else{
                    showExpiredDialog();
                }

                break;



            case DOWNLOAD_PIC:
                if(e.toString().contains("java.net.UnknownHostException") || e.toString().contains("java.net.SocketTimeoutException")
                        || e.toString().contains("javax.net.ssl.SSLException") || e.toString().contains("java.net.ConnectException")) {
                    UtilityDialog.openAlert(mContext, mContext.getResources().getString(R.string.newrok_failure), mContext.getResources().getString(R.string.check_internet));
                    return;
                }
                // For download failures the response body is read and expected to be JSON with a
                // message field, which is shown to the user. A missing body shows nothing, and a
                // parse error is only printed.
                try {
                    String error = UtilitySingleton.getInstance(mContext).getResponse(
                            e.getResponse());
                    if (error != null) {
                        JSONObject jobject = new JSONObject(error);
                        String message = jobject.getString("message");
                        UtilityDialog.openAlert(mContext, "Failure", message);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

        }
    }

    @Override
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE mode) {
        switch (mode){
            case DELETE_PIC:
                // After a delete, every fragment whose canonical class name matches
                // PicturesFragment is asked to reload its grid through loadImagesGrid(false).
                FragmentManager fm = ((FragmentActivity)mContext).getSupportFragmentManager();
                List<Fragment> fragments = fm.getFragments();
                for (Fragment frag : fragments) {
                    if(frag.getClass().getCanonicalName().equals(PicturesFragment.class.getCanonicalName())){

                        ((PicturesFragment)frag).loadImagesGrid(false);
                    }
                }

                break;



            case DOWNLOAD_PIC:
                try {
                    // The downloaded model is written to a file. The viewer is launched, the toast
                    // shown and the download recorded only when a file results.
                    DownloadPictureModel picModel = (DownloadPictureModel) model;
                    UtilitySingleton util = UtilitySingleton
                            .getInstance(mContext);
                    File file = util.convertBitmapImageIntoFile(mContext, picModel);
                    if (file != null) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "image/*");
                        try {
                            mContext.startActivity(intent);
                        } catch (Exception ex) {
                            // no viewer: the picture stays downloaded, and the toast below says where
                        }
                        util.ShowToast("Downloaded to " + file.getPath(), mContext);
                        // The record stores the picture id, file type and local path;
                        // showDownloadDocumentDialog looks it up by the same id to reopen the file
                        // without downloading again.
                        Transaction transaction=new Transaction(mContext);
                        int id = (picModel.getData().getId());
                        transaction.insertDownDocOrPic(String.valueOf(id),picModel.getData().getFiletype(),file.getPath());

                    }

                } catch (Exception ex) {
                }
                break;
        }

    }


    /**
     * Signs and sends the delete request. It reads the stored login response for the token, then
     * sets method, URI and an empty parameter string on the shared CustomHeader.header before
     * requesting a signature for the current timestamp. The signature is MD5-hashed and sent as
     * token:timestamp:signature. The work-order id comes from the static
     * WorkOrderDetailActivity.workOrderId, so it targets whichever work order that field holds.
     */
    private void deletePicture(final String pictureId) {
        Transaction t = new Transaction(mContext);
        String jsonFromLoginDB = t.getLoginResponse();
        Gson gson = new Gson();
        // A stored login response is required: without one Gson yields null and the token lookup
        // throws.
        PostAuthTokenModel postAuthTokenModel = gson.fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("DELETE");
        String uri="/api/1/workorder/"+WorkOrderDetailActivity.workOrderId+"/picture/"+pictureId;
        CustomHeader.header.setUri(uri);
        String timeStamp = CustomHeader.header.getTimestamp();
        String parameters = "";
        CustomHeader.header.setParameter(parameters);
        String signature = CustomHeader.header.getSignature(timeStamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);
        String authorization = CustomHeader.header.getToken() + ":" + timeStamp + ":" + signature;

        CustomHeader.header.setxAuthorization(authorization);
        ((BaseActivity) mContext).getRestAdaptor().create(RestService.class)
                .deletePicture(WorkOrderDetailActivity.workOrderId, pictureId, new MyCallback<>(
                        mContext, this, true, null, "Loading...", GlobalVariables.SERVICE_MODE.DELETE_PIC));
    }

    /**
     * Caches the three views of a grid cell so getView does not search the layout again for
     * recycled cells.
     */
    public static class ViewHolder
    {
        RelativeLayout pictureLayout;
        ImageView imageView;
        TextView picName;
    }



    /**
     * Shows the picture's thumbnail, name and comment. The Download action closes this dialog and
     * opens the download dialog with the thumbnail bitmap already decoded here.
     */
    private void showPictureDetailDialog(final String picId,final String picThumb, final String pictureName,String picComment){
        final Dialog dialog = new Dialog(mContext);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.inflate_dialog_picture_detail);

        TextView tvCancel = (TextView) dialog.findViewById(R.id.textview_cancel);
        TextView tvPicName = (TextView) dialog.findViewById(R.id.textView_picName);
        TextView tvPicComment = (TextView) dialog.findViewById(R.id.textview_description);
        TextView textview_download = (TextView) dialog.findViewById(R.id.textview_download);

        final ImageView image= (ImageView) dialog.findViewById(R.id.image);

        tvPicName.setText(pictureName);
        tvPicComment.setText(picComment);

        byte[] decodedString = Base64.decode(picThumb, Base64.DEFAULT);
        final Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        image.setImageBitmap(decodedByte);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        textview_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showDownloadDocumentDialog(picId,decodedByte,pictureName);
            }
        });

        dialog.show();

    }



    /**
     * Shown for any delete failure that is not a connection error; its only button closes it.
     */
    private void showExpiredDialog(){
        final Dialog dialog = new Dialog(mContext);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.inflate_delete_image_error);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.textView_ok);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Asks for confirmation before downloading, then prefers a copy already saved on the device.
     */
    private void showDownloadDocumentDialog(final String picId,final Bitmap image, String name){
        final Dialog dialogDownloadDocument = new Dialog(mContext);
        dialogDownloadDocument.setCancelable(true);
        dialogDownloadDocument.setCanceledOnTouchOutside(false);
        dialogDownloadDocument.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialogDownloadDocument.setContentView(R.layout.inflate_download_dialog_document);
        final Button btDownload = (Button) dialogDownloadDocument.findViewById(R.id.bt_download);
        final Button btCancel = (Button) dialogDownloadDocument.findViewById(R.id.bt_cancel);
        TextView tvMessage=(TextView) dialogDownloadDocument.findViewById(R.id.message);

        String message= tvMessage.getText().toString();
        message = String.format(message,name);
        tvMessage.setText(message);

        View.OnClickListener clickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btCancel) {
                    dialogDownloadDocument.dismiss();
                }
                else if (v == btDownload) {
                    try {
                        Transaction transaction=new Transaction(mContext);
                        // The id is parsed and printed again so the lookup key has the same form
                        // as the one stored after download, which comes from an int; for example
                        // "007" becomes "7". A non-numeric id throws and falls to the catch, which
                        // downloads instead.
                        int id = Integer.parseInt(picId);
                        Transaction.DocumentModel downloadModel=transaction.getDownDocOrPic(String.valueOf(id));
                        if(downloadModel!=null)
                        {
                            File file=new File(downloadModel.itemData);
                            // A stored record whose file has since been removed leads to a fresh
                            // download rather than a viewer for a missing file.
                            if(file.exists()) {

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(file), "image/*");
                               mContext.startActivity(intent);

                            }else {
                                downloadPicture(picId);
                            }

                        }
                        else
                        {
                            // With no record the picture is fetched and the dialog closed; the
                            // early return skips the dismiss that follows the try block.
                            downloadPicture(picId);
                            dialogDownloadDocument.dismiss();
                            return;
                        }

                    } catch (Exception ex) {
                        // Any failure in the lookup or in starting the viewer, including no app
                        // able to show images, ends here and downloads the picture from the
                        // server.
                        downloadPicture(picId);
                    }

                    dialogDownloadDocument.dismiss();
                }
            }
        };
        btDownload.setOnClickListener(clickListener);
        btCancel.setOnClickListener(clickListener);

        dialogDownloadDocument.show();

    }



    /**
     * Same signing sequence as deletePicture but with method GET; the result returns through
     * onSuccess or onFailure in DOWNLOAD_PIC mode.
     */
    private void downloadPicture(final String pictureId) {
        Transaction t = new Transaction(mContext);
        String jsonFromLoginDB = t.getLoginResponse();
        Gson gson = new Gson();
        PostAuthTokenModel postAuthTokenModel = gson.fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("GET");
        String uri="/api/1/workorder/"+WorkOrderDetailActivity.workOrderId+"/picture/"+pictureId;
        CustomHeader.header.setUri(uri);
        String timeStamp = CustomHeader.header.getTimestamp();
        String parameters = "";
        CustomHeader.header.setParameter(parameters);
        String signature = CustomHeader.header.getSignature(timeStamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);
        String authorization = CustomHeader.header.getToken() + ":" + timeStamp + ":" + signature;

        CustomHeader.header.setxAuthorization(authorization);
        ((BaseActivity) mContext).getRestAdaptor().create(RestService.class)
                .getPicture(WorkOrderDetailActivity.workOrderId, pictureId, new MyCallback<>(
                        mContext, this, true, null, "Loading...", GlobalVariables.SERVICE_MODE.DOWNLOAD_PIC));
    }

}
