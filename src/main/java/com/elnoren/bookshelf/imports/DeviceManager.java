/*
 * Builds the list of storage locations a file browser can start from and remembers which of them
 * were found. putDevList appends one map per location, with keys path, dev and discript. It always
 * starts with the root, then adds the external storage directory and the sdcard2 and usbdisk
 * folders beside it, each only when readable. findDev answers from the keys recorded during the
 * last such call. readMountsFile is independent and checks the kernel mount table for a USB disk
 * mount.
 */
package com.elnoren.bookshelf.imports;

import android.content.Context;
import android.os.Environment;

import com.elnoren.bookshelf.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceManager {
    /**
     * Holds short keys ("/", "sdcard", "sdcard2", "usbdisk") of the locations found by the last
     * putDevList call, not their full paths; findDev expects these keys.
     */
    private Set<String> mDevSet = new HashSet<String>();
    private Context mContext;
    
    public DeviceManager(Context mContext) {
        this.mContext = mContext;
    }
    
    public void putDevList(List<Map<String, Object>> devList) {
        // The extra folders are looked up in the parent of external storage: with storage at
        // /mnt/sdcard, the probes are /mnt/sdcard2 and /mnt/usbdisk.
        File sdcardF = Environment.getExternalStorageDirectory();
        File mntF = sdcardF.getParentFile();
        // Only the key set is reset; devList is appended to, so a caller reusing a list must clear
        // it first to avoid duplicate rows.
        mDevSet.clear();
        
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("path", "/");
        item.put("dev", mContext.getString(R.string.dev_manager_dev));
        item.put("discript", mContext.getString(R.string.dev_manager_dev_discript));
        devList.add(item);
        mDevSet.add("/");
        
        if(sdcardF.canRead()){
            item = new HashMap<String, Object>();
            item.put("path", sdcardF.getAbsolutePath());
            item.put("dev", mContext.getString(R.string.dev_manager_sdcard));
            item.put("discript", mContext.getString(R.string.dev_manager_sdcard_discript));
            devList.add(item);
            mDevSet.add("sdcard");
        }
        
        File sdcard2F = new File(mntF.getAbsolutePath() + File.separator + "sdcard2");
        if(sdcard2F.canRead()){
            item = new HashMap<String, Object>();
            item.put("path", sdcard2F.getAbsolutePath());
            item.put("dev", mContext.getString(R.string.dev_manager_sdcard2));
            item.put("discript", mContext.getString(R.string.dev_manager_sdcard_discript));
            devList.add(item);
            mDevSet.add("sdcard2");
        }
        
        File usbIF = new File(mntF.getAbsolutePath() + File.separator + "usbdisk");
        if(usbIF.canRead()){
            item = new HashMap<String, Object>();
            item.put("path", usbIF.getAbsolutePath());
            item.put("dev", mContext.getString(R.string.dev_manager_usb));
            item.put("discript", mContext.getString(R.string.dev_manager_usb_discript));
            devList.add(item);
            mDevSet.add("usbdisk");
        }
    }
    
    public boolean findDev(String dev) {
        return mDevSet.contains(dev);
    }
    
    /**
     * Returns true as soon as a line of /proc/mounts contains /mnt/usbdisk; a missing file or a
     * read error leaves the result false.
     */
    public boolean readMountsFile(){
        File f = new File("/proc/mounts");
        boolean exists = false;
        
        if(f.exists()){
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(f));
                String str = "";
                
                while(null != (str = br.readLine())) {
                    if(str.indexOf("/mnt/usbdisk") > -1){
                        exists = true;
                        break;
                    }
                }

                br.close();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally{
                if(br != null){
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return exists;
    }
}
