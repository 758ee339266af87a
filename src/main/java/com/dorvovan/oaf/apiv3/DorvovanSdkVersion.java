/*
 * Reports a fixed SDK version string and keeps a shared registry of package name and SDK version
 * records in a JSON file. writeSdkInfo reads the current records with getInfosList, replaces the
 * one with the same package name, and rewrites the whole file. The file has the form
 * {"SmartSDKInfo": [{"packageName": ..., "sdkVersion": ..., "rfu1": ..., "rfu2": ...}]}. No lock
 * is taken, so two writers can overwrite each other's changes.
 */
package com.dorvovan.oaf.apiv3;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.dorvovan.common.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class DorvovanSdkVersion {

    private final static String SdkVersion = "3.08.011";

    String getSdkVersion() {
        return SdkVersion;
    }

    /**
     * Returns a new helper on each call; DorvovanPackageUtil is an inner class, so it needs this
     * enclosing instance.
     */
    DorvovanPackageUtil getDorvovanPackageUtil() {
        return new DorvovanPackageUtil();
    }

    /**
     * One registry record; rfu1 and rfu2 are optional and are left out of the file when empty.
     */
    static class SmartSDKInfo {
        private String pName;
        private String sVersion;
        private String rfu1;
        private String rfu2;

        public String getpName() {
            return pName;
        }

        public void setpName(String pName) {
            this.pName = pName;
        }

        public String getsVersion() {
            return sVersion;
        }

        public void setsVersion(String sVersion) {
            this.sVersion = sVersion;
        }

        public String getRfu1() {
            return rfu1;
        }

        public void setRfu1(String rfu1) {
            this.rfu1 = rfu1;
        }

        public String getRfu2() {
            return rfu2;
        }

        public void setRfu2(String rfu2) {
            this.rfu2 = rfu2;
        }
    }

    /**
     * The string fields are the JSON key names. Inside this class the bare name SmartSDKInfo in an
     * expression refers to the String field, while in new SmartSDKInfo() it is the nested type.
     */
    class DorvovanPackageUtil {
        private final String SmartSDKInfo = "SmartSDKInfo";
        private final String pName = "packageName";
        private final String sVersion = "sdkVersion";
        private final String rfu1 = "rfu1";
        private final String rfu2 = "rfu2";
        /**
         * Not final, so every read and write follows whatever value this field holds.
         */
        private String path = "/private/config/DorvovanSmartSDKInfo.txt";

        DorvovanPackageUtil() {
        }

        @SuppressLint({"SetWorldReadable", "SetWorldWritable"})
        void writeSdkInfo(SmartSDKInfo sdkInfo) {
            // A record without a package name or version is rejected, because the package name is
            // the key used for replacement.
            if (sdkInfo == null || TextUtils.isEmpty(sdkInfo.getpName()) || TextUtils.isEmpty(sdkInfo.getsVersion())) {
                LogUtils.error("parameter error");
                return;
            }

            List<SmartSDKInfo> infoList = getInfosList();
            if (infoList == null || infoList.size() == 0) {
                infoList = new ArrayList<>();
            } else {
                for (SmartSDKInfo info : infoList) {
                    if (info.getpName().equals(sdkInfo.getpName())) {
                        // The break is required: removing while the for-each keeps going would
                        // throw ConcurrentModificationException.
                        infoList.remove(info);
                        break;
                    }
                }
            }
            // The new or updated record always goes to the end, so an updated package moves to the
            // last position.
            infoList.add(sdkInfo);

            LogUtils.debug("info list size:{}", infoList.size());

            FileOutputStream fos = null;
            try {
                LogUtils.debug("path:{}", path);
                final File file = new File(path);
                // Both branches leave a fresh empty file that any user can read, write and
                // execute, since ownerOnly is false.
                if (file.exists()) {
                    final boolean delete = file.delete();
                    LogUtils.debug("file delete:{}", delete);

                    final boolean createNewFile = file.createNewFile();
                    file.setExecutable(true, false);
                    file.setReadable(true, false);
                    file.setWritable(true, false);
                    LogUtils.debug("file create:{}", createNewFile);
                } else {
                    final boolean createNewFile = file.createNewFile();
                    file.setExecutable(true, false);
                    file.setReadable(true, false);
                    file.setWritable(true, false);
                    LogUtils.debug("file create2:{}", createNewFile);
                }
                // Opening the stream truncates the file, and the whole list is written again, not
                // appended.
                fos = new FileOutputStream(file);
                JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
                jsonWriter.beginObject();
                jsonWriter.name(SmartSDKInfo);
                jsonWriter.beginArray();
                for (int i = 0; i < infoList.size(); i++) {
                    jsonWriter.beginObject();
                    SmartSDKInfo packageInfo = infoList.get(i);
                    jsonWriter.name(pName).value(packageInfo.getpName());
                    jsonWriter.name(sVersion).value(packageInfo.getsVersion());
                    // Empty optional values are left out, so reading the file back gives null for
                    // them.
                    if (!TextUtils.isEmpty(packageInfo.getRfu1())) {
                        jsonWriter.name(rfu1).value(packageInfo.getRfu1());
                    }
                    if (!TextUtils.isEmpty(packageInfo.getRfu2())) {
                        jsonWriter.name(rfu2).value(packageInfo.getRfu2());
                    }
                    jsonWriter.endObject();
                }
                jsonWriter.endArray();
                jsonWriter.endObject();
                jsonWriter.flush();
            } catch (Exception e) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }

        }

        /**
         * Returns null when the file does not exist or when any read or parse error reaches the
         * outer catch; otherwise it returns the parsed records, possibly none.
         */
        List<SmartSDKInfo> getInfosList() {
            final File file = new File(path);
            if (!file.exists()) {
                return null;
            }

            InputStream is = null;
            try {
                is = new FileInputStream(file);
                // Sizes the buffer from available() and fills it with a single read, relying on
                // that to return the whole local file.
                int len = is.available();//得到字节长度
                byte[] buffer = new byte[len];
                int readLen = is.read(buffer);
                LogUtils.debug("len=" + readLen);
                String content = new String(buffer);
                Reader contentReader = new StringReader(content);
                JsonReader reader = new JsonReader(contentReader);
                List<SmartSDKInfo> infoList = new ArrayList<>();
                reader.beginObject();
                // Top-level keys other than SmartSDKInfo are skipped, so extra data in the file is
                // ignored.
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Compares against the String field SmartSDKInfo, not the record type.
                    if (SmartSDKInfo.equals(name)) {
                        reader.beginArray();
                        try {
                            while (reader.hasNext()) {
                                reader.beginObject();
                                SmartSDKInfo sdkInfo = new SmartSDKInfo();
                                // Unknown keys in a record are skipped; keys that are absent leave
                                // that property null.
                                while (reader.hasNext()) {
                                    name = reader.nextName();
                                    if (pName.equals(name)) {
                                        String value = reader.nextString();
                                        sdkInfo.setpName(value);
                                    } else if (sVersion.equals(name)) {
                                        String value = reader.nextString();
                                        sdkInfo.setsVersion(value);
                                    } else if (rfu1.equals(name)) {
                                        String value = reader.nextString();
                                        sdkInfo.setRfu1(value);
                                    } else if (rfu2.equals(name)) {
                                        String value = reader.nextString();
                                        sdkInfo.setRfu2(value);
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                // A record is added before endObject, so one missing its package
                                // name still enters the list.
                                infoList.add(sdkInfo);
                                reader.endObject();
                            }
                        } catch (IllegalStateException e) {
                            LogUtils.error("read error");
                            break;
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
                return infoList;
            } catch (Exception e) {
                LogUtils.info("获取文件内容异常", e.toString());
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
