/*
 * Receives a print file from native code in chunks, writes it to internal storage and signals the
 * Android side through a shared Handler. The calls come in order: nativeCallback_StartPrintJob,
 * then nativeCallback_SendPrintData for chunks 0 to totalChunks-1, then
 * nativeCallback_EndPrintJob. currentFile and totalChunks carry the open job between these calls.
 * init must run once with a context and setHandler must run before the callbacks, since they post
 * PRINT_START, PRINT_FAILED_LACK_STORAGE and PRINT_FAILED_INERNAL to that handler.
 */
package com.vmware.view.client.android.print;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.util.Utility;

import java.io.File;

public class PrintManager {

    public static final int PRINT_START = 1000;
    public static final int PRINT_END = 1001;
    public static final int PRINT_FAILED_INERNAL = 1002;
    public static final int PRINT_FAILED_LACK_STORAGE = 1003;

    public static final String PRINT_FILE = "PrintFile";
    private static PrintManager instance = null;
    private Context context = null;

    private static Handler handler = null;

    //Note:The two variables are thread-safe as they only occur in synchronized methods.
    private static String currentFile = null;
    private static int totalChunks = 0;

    private PrintManager(Context context){
        this.context = context;
        initFields();
    }

    /**
     * The first context wins; later calls keep the existing instance.
     */
    public static void init(Context context){
        if(instance == null){
            instance = new PrintManager(context);
        }
    }

    public static void setHandler(Handler h){
        handler = h;
    }

    /**
     * Accepts only a bare name with no directory part and rejects empty strings, "." and "..".
     */
    private static boolean isPlainFileName(String fileName) {
        return !TextUtils.isEmpty(fileName)
                && fileName.equals(new File(fileName).getName())
                && !".".equals(fileName)
                && !"..".equals(fileName);
    }

    public native void initFields();
    //callbacked from native
    public synchronized boolean nativeCallback_StartPrintJob(String fileName,int numChunk,int chunkSize){
        boolean result = false;
        // A name that fails the check returns false and posts no message.
        if(isPlainFileName(fileName)){
            // The product is computed in long: 100000 chunks of 65536 bytes give 6,553,600,000
            // bytes, beyond the int maximum of 2,147,483,647.
            long totalSize = (long)numChunk*(long)chunkSize;
            boolean sufficient = Utility.hasEnoughInternalStorage(context,totalSize);
            if(sufficient){
                currentFile = fileName;
                totalChunks = numChunk;
                result =  true;
            }else{
                Logger.error("PrintManager","can not save print file:" + fileName + "for limitation of internal memory");
                Message msg = handler.obtainMessage(PRINT_FAILED_LACK_STORAGE,fileName);
                handler.sendMessage(msg);
            }
        }
        return result;
    }

    //callbacked from native
    public synchronized boolean nativeCallback_SendPrintData(String fileName,int currentChunk,byte[] chunkContent){
        boolean result = false;
        // Chunks are accepted only while a job is open and the index is below totalChunks. The
        // name match ignores case.
        if(!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(currentFile) && currentChunk < totalChunks){
            if(currentFile.equalsIgnoreCase(fileName)){
                // The last argument is false only for chunk 0 and true for every later chunk.
                Utility.writeInternalFile(context,currentFile,chunkContent,(currentChunk > 0));
                // With totalChunks of 3, chunk 2 is the last (2+1 == 3) and posts PRINT_START
                // after 200 ms.
                if(currentChunk+1 == totalChunks){
                    Message msg = handler.obtainMessage(PRINT_START,fileName);
                    handler.sendMessageDelayed(msg,200);
                }
                result = true;
            }
        }
        return result;
    }

    //callbacked from native
    public synchronized void nativeCallback_EndPrintJob(String fileName, int statusCode){
        // Any non-empty name clears the open job, even one that differs from currentFile.
        if(!TextUtils.isEmpty(fileName)){
            currentFile = null;
            totalChunks = 0;
            //a non-zero status code means the print job did not succeed
           if(statusCode != 0 && isPlainFileName(fileName)){
                Message msg = handler.obtainMessage(PRINT_FAILED_INERNAL,fileName);
                handler.sendMessageDelayed(msg,200);
           }
        }
    }

    //callbacked from native
    public String nativeCallback_GetDeviceModel(){
        return Build.MODEL;
    }
}
