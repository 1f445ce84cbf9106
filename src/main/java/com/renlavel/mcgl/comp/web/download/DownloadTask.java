/*
 * Downloads a file in the background and then offers to open it. onPreExecute shows a spinner,
 * doInBackground copies the URL's bytes to /sdcard/<name>, and onPostExecute dismisses the spinner
 * and opens the file with a viewer chosen by its extension. execute must get two strings, the URL
 * first and then the file name. The fileName field is the state the worker thread hands to the UI
 * thread.
 */
package com.renlavel.mcgl.comp.web.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renlavel.mcgl.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask  extends AsyncTask{
    Intent viewIntent;
    Uri fileUri;

    private Context context;
    ProgressDialog progressDialog;
    /**
     * Set in downloadFile on the worker thread and read in openDownloadedFile on the UI thread;
     * AsyncTask runs these in that order.
     */
    String fileName = "";

    @Override
    protected Object doInBackground(Object[] params) {
        // A missing array element throws here, before downloadFile's catch blocks are entered.
        return downloadFile((String) params[0], (String) params[1]);
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result means the download failed; openDownloadedFile still runs so the spinner is
        // dismissed.
        openDownloadedFile((String) result);
    }

    public DownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is created on the UI thread before the background work starts and is only
        // dismissed in openDownloadedFile.
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
        progressDialog.setMessage( this.context.getResources().getString(R.string.upmp_download_file) );
        progressDialog.show();

        super.onPreExecute();
    }

    // params[0]: download URL, params[1]: file name under /sdcard/
    protected String downloadFile(String... params){
        try{
            Thread.sleep(100);

            String requestedName = params[1];
            // The name is checked before fileName is assigned, so a rejected name leaves fileName
            // untouched and the method returns null through the IOException catch.
            File target = resolveDownloadFile(requestedName);
            fileName = requestedName;

            URL url = new URL(params[0]);

            URLConnection connection = url.openConnection();
            connection.connect();

            connection.getContentLength();

            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(target);

            byte data[] = new byte[1024];
            int count;

            // Copies in 1024-byte chunks until read returns -1, writing only the count bytes
            // filled by each read.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            // Returns the bare name, not a path; openDownloadedFile rebuilds the path under
            // /sdcard/.
            return fileName;

        }catch(InterruptedException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        // Reached after any exception; null tells onPostExecute to open nothing.
        return null;
    }

    /**
     * Both paths are canonicalized so ".." segments and links are resolved before the prefix
     * comparison: "a.apk" becomes "/sdcard/a.apk" and passes, while "../data/x" resolves outside
     * the base and throws. The appended separator also rejects a name that resolves to the base
     * directory itself.
     */
    private static File resolveDownloadFile(String name) throws IOException {
        File base = new File("/sdcard/");
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    protected void openDownloadedFile(String result ) {
        viewIntent = new Intent();

        try {
            // Dismissed before the null check so the spinner closes on failure as well.
            progressDialog.dismiss();
            if (result == null) {
                return;
            }

            fileUri = Uri.fromFile(new File("/sdcard/" + fileName));
            viewIntent.setAction(Intent.ACTION_VIEW);
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if ( fileName.endsWith("apk") ) {
                viewIntent.setDataAndType(fileUri , "application/vnd.android.package-archive");
            } else if ( ( fileName.endsWith("mp4") ) || ( fileName.endsWith("mov") ) || ( fileName.endsWith("wmv") ) || ( fileName.endsWith("3gp") ) ) {
                viewIntent.setDataAndType(fileUri , "video/*");
            } else if ( ( fileName.endsWith("amr") ) || ( fileName.endsWith("mp3") ) || ( fileName.endsWith("3gpp") ) || ( fileName.endsWith("m4a") ) || ( fileName.endsWith("ogg") ) ) {
                viewIntent.setDataAndType(fileUri , "audio/*");
            } else {
                // Unknown types end here with no toast and no viewer.
                return;
            }

            Toast.makeText(context, context.getResources().getString(R.string.upmp_finish_file_download), Toast.LENGTH_SHORT).show();
            context.startActivity(viewIntent);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
