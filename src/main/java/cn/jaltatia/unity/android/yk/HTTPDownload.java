/*
 * Downloads a URL into a file under the app's private files directory, and reuses a file already
 * there instead of fetching it again. downFile stores the activity, builds a FileUtils from it,
 * and then does one of two things: it points resultFile at the existing file, or it opens the HTTP
 * stream and has FileUtils copy it to disk. FileUtils joins every name onto SDPATH by plain
 * concatenation, so directory arguments must carry their own trailing slash.
 */
package cn.jaltatia.unity.android.yk;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HTTPDownload
{
    //待下载地址
    private URL url = null;
    /**
     * Set by downFile to the existing or newly written file, or to null when writing failed;
     * callers read it after the call returns.
     */
    public File resultFile;
    /**
     * Must be set before a FileUtils is constructed, because that constructor reads it; downFile
     * assigns it before creating fileUtils.
     */
    Activity activity = null;
    FileUtils fileUtils=null;
    /**
     * Returns 0 on success and -1 on failure. Example: path "video/" and fileName "clip.mp4" check
     * and write SDPATH + "video/clip.mp4". If that file already exists, nothing is fetched,
     * whichever URL is passed.
     */
    public int downFile(String urlStr,String path,String fileName,Activity activity)
    {
        int nFlag=0;
        this.activity = activity;
        fileUtils = new FileUtils();
        InputStream inputStream=null;
        try
        {
            String tempfilePath=path+""+fileName;
            if(fileUtils.isFileExist(tempfilePath)){
                resultFile = new File(fileUtils.SDPATH+""+path+""+fileName);
            }else{
                inputStream = getInputStreamFromUrl(urlStr);
                resultFile = fileUtils.write2SDFromInput(path,fileName,inputStream);
                // This is null when creating the file or copying into it failed; a copy that fails
                // midway leaves no file behind.
                if(resultFile == null)
                {
                    nFlag=-1;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            nFlag=-1;
        }finally{
            try {
                inputStream.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return nFlag;
    }


    public InputStream getInputStreamFromUrl(String urlStr)
            throws MalformedURLException, IOException
    {
        // getInputStream follows HttpURLConnection's rules: a response code of 400 or above raises
        // an IOException, which downFile catches and turns into -1.
        url = new URL(urlStr);

        HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();

        InputStream inputStream = urlConn.getInputStream();

        return inputStream;
    }

    public class FileUtils
    {
        private String SDPATH;

        public String getSDPATH(){
            return SDPATH;
        }
        public FileUtils()
        {

            // Resolves the app-private files directory through the enclosing HTTPDownload's
            // activity and ends it with a slash, so relative names can be appended.
            SDPATH =activity.getApplicationContext().getFilesDir().getAbsolutePath()+"/";
        }

        public File creatSDFile(String fileName) throws IOException
        {
            File file = new File(  SDPATH + fileName);

            // createNewFile returns false without error when the file already exists; the
            // FileOutputStream opened on it later then truncates the old contents.
            file.createNewFile();

            return file;
        }

        public File creatSDDir(String dirName)
        {
            File dir = new File( SDPATH + dirName);

            // mkdir creates one level only and its result is ignored, so an existing directory is
            // accepted, while a nested path whose parent is missing is not created.
            dir.mkdir();

            return dir;
        }

        public boolean isFileExist(String fileName)
        {
            File file = new File(  SDPATH + fileName);

            return file.exists();
        }
        /**
         * Deletes the file, going by the code rather than the name, and returns whether the
         * deletion succeeded; this is also false when nothing was there.
         */
        public boolean isFileExistDelete(String fileName)
        {
            File file = new File(  SDPATH + fileName);

            return file.delete();
        }

        public File write2SDFromInput(String path,String fileName,InputStream input)
        {
            File file = null;

            OutputStream output = null;

            try
            {
                creatSDDir(path);

                file = creatSDFile(path +""+ fileName);

                output = new FileOutputStream(file);

                // Copies in chunks of up to 1 MiB. read returns -1 only at end of stream, and each
                // write passes only the temp bytes actually read.
                byte[] buffer = new byte[1024*1024];

                int temp;

                while ((temp = input.read(buffer)) != -1)
                {
                    output.write(buffer, 0, temp);
                }

                output.flush();


            }
            catch (Exception e)
            {
                e.printStackTrace();
                // a partly written file would be taken for the whole download later
                if(file != null) file.delete();
                file = null;
            }
            finally
            {
                try
                {
                    output.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            return file;
        }
        /**
         * Returns true whatever the individual deletes did.
         */
        public boolean clearFiles(String path) {
            File f = new File(  SDPATH + path);
            // Each entry is removed once; one that cannot be, such as a directory that is not
            // empty, stays. The directory must exist, which the caller ensures by creating it first.
            for(File entry : f.listFiles()) {
                entry.delete();
            }
            return true;
        }
    }
}
