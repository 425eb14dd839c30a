/*
 * Keeps one device ID per type in two places and keeps them matched: a text file named after the
 * type in the app's external documents directory, and a private shared-preferences entry keyed by
 * the type. getOrCreateDeviceId reads both copies and prefers the preferences value, then the
 * file. It generates a new ID only when both are empty, then rewrites whichever copy is missing or
 * differs. Passing reset clears both copies first, so a fresh ID is made.
 */
package app.bluetooth.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.UUID;

public class DeviceIdStore {

    /**
     * Calls getOrCreateDeviceId without a reset, so a saved ID comes back unchanged and a new one
     * is made only when neither copy holds one.
     */
    public static String getDeviceId(Context context, String type){
        return getOrCreateDeviceId(context, type, false);
    }

    public static String getOrCreateDeviceId(Context context, String type, boolean reset){
        if (reset){
            deleteIdFile(context, type);
        }
        String rawId = readIdFile(context,  type);
        SharedPreferences preferences = context.getSharedPreferences("com.taidoc.pclinklibrary", Context.MODE_PRIVATE);
        String shapreId = preferences.getString(type, "");

        String deviceId;
        if (shapreId.isEmpty()){
            if (rawId.isEmpty()){
                deviceId = generateId();
                // If the file cannot be written, for example because it already exists, the new ID
                // is still saved to preferences below.
                writeIdFile(context, deviceId, type);
            } else {
                deviceId = rawId;
            }

            preferences.edit().putString(type, deviceId).commit();
        } else {
            deviceId = shapreId;
            // The preferences copy wins: a file that is missing, unreadable or holds another ID is
            // deleted and written again from it.
            if (!rawId.equals(shapreId)){
                new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), String.format("%s.txt", type)).delete();
                writeIdFile(context, deviceId, type);
            }
        }
        return deviceId;
    }

    private static String readIdFile(Context context, String type){
        String id = "";
        File documentDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File f = new File(documentDir, String.format("%s.txt", type));
        if (f.exists()){
            try {
                BufferedReader reader = new BufferedReader(new FileReader(f));
                String line;
                // Keeps only the last line read, so in a file of several lines the final one is
                // the ID; read errors are swallowed and leave the last line read so far.
                while ((line = reader.readLine()) != null){
                    id = line;
                }
                reader.close();
            } catch (IOException e) {
            }
        }
        return id;
    }

    private static String generateId(){
        // One leading digit from 1 to 9 followed by the absolute UUID hash padded to 15 digits;
        // for example, digit 7 and hash 12345 give 7000000000012345, sixteen characters.
        String random = String.valueOf((int) (Math.random() * 9.0 + 1.0));
        String uid = UUID.randomUUID().toString();
        int hashCode = uid.hashCode();
        int uidFormat = hashCode < 0 ? -hashCode : hashCode;
        String hash = String.format("%015d", uidFormat);
        return random + hash;
    }

    /**
     * Returns true if either copy was present; the preferences entry is set to an empty string
     * rather than removed, which the read side treats as no ID.
     */
    private static boolean deleteIdFile(Context context, String type){
        boolean deleted = false;
        File documentDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File f = new File(documentDir, String.format("%s.txt", type));
        if (f.exists()){
            f.delete();
            deleted = true;
        }
        SharedPreferences preferences = context.getSharedPreferences("com.taidoc.pclinklibrary", Context.MODE_PRIVATE);
        String shapreId = preferences.getString(type, "");
        if (!shapreId.isEmpty()) {
            preferences.edit().putString(type, "").commit();
            deleted = true;
        }
        return deleted;
    }

    /**
     * Returns true only when a new file was created and written; the callers ignore the result.
     */
    private static boolean writeIdFile(Context context, String id, String type){
        File documentDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        String fileName =String.format("%s.txt", type);
        File f = new File(documentDir, fileName);
        // This never overwrites an existing file, so the mismatch rewrite in getOrCreateDeviceId
        // removes the file first.
        if (!f.exists()){
            try {
                FileOutputStream fos = new FileOutputStream(f);
                PrintStream ps = new PrintStream(fos);
                ps.println(id);
                ps.close();
                return true;
            } catch (IOException e) {
            }
        }
        return false;
    }


}
