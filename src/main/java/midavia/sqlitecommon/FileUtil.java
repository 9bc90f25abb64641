/*
 * File and stream helpers reached through a lazily created singleton whose only fields are
 * constants. They read text into a StringBuffer or line lists, read bytes with an optional size
 * cap, copy and write files, list directories and check existence. Copies and writes overwrite the
 * destination. openStream picks between URL and local file by prefix, and readBytesFrom and
 * readBytesQuietly build on it. Many methods log a described exception and rethrow it, closing
 * their streams in finally.
 */
package midavia.sqlitecommon;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Dosya işlemleri
 */
public class FileUtil {

    /**
     * Created on the first getInstance call; synchronized so concurrent first calls still share
     * one instance.
     */
    private static FileUtil instance;
    /**
     * Milliseconds, used for both the connect and read timeouts of URL streams.
     */
    private final int timeout = 30000;
    /**
     * Passed to CommonUtils.describeException with every logged exception.
     */
    private final int errorLineLimit = 10;
    /**
     * Chunk size for reads and copies: 65536 chars for readers, 65536 bytes for streams.
     */
    private final int bufferSize = 65536;

    private FileUtil() {
    }

    public static synchronized FileUtil getInstance() {
        if (instance == null)
            instance = new FileUtil();
        return instance;
    }

    /**
     * Reader içinden 1024*64 lük bloklar oluşturarak oku
     *
     * @param input (Reader) dosya akışı okuyucusu
     * @return (StringBuffer) okuma sonucu dönecek veri
     */
    public StringBuffer readAll(Reader input)
            throws IOException {

        // Closing the BufferedReader also closes the wrapped input, so the caller's Reader is
        // consumed and closed here. Empty input yields an empty StringBuffer.
        BufferedReader reader = null;
        StringBuffer sb;
        char[] buffer;
        int count;

        try {
            reader = new BufferedReader(input);
            sb = new StringBuffer();
            buffer = new char[this.bufferSize];
            while ((count = reader.read(buffer)) != -1)
                sb.append(buffer, 0, count);
        } catch (Exception exx) {
            System.out.println("getReaderData," +
                CommonUtils.describeException(exx, this.errorLineLimit));
            // Rethrowing a caught Exception fits the IOException clause, because only IOExceptions
            // or unchecked exceptions can arrive here.
            throw exx;
        } finally {
            if (reader != null)
                reader.close();
            reader = null;
        }

        return sb;
    }

    public StringBuffer readFile(String fileName)
            throws IOException {

        FileReader fr = null;
        StringBuffer sb;
        try {
            // FileReader decodes with the platform default charset. The close in finally follows
            // readAll's own close and has no further effect.
            fr = new FileReader(fileName);
            sb = readAll(fr);
        } finally {
            if (fr != null)
                fr.close();
        }

        return sb;
    }

    public ArrayList readLineRange(Reader input, int beginIndex, int endIndex)
            throws IOException {

        BufferedReader reader = null;
        ArrayList result = null;
        String line;
        int lineNumber;

        if (beginIndex > 0) {

            if (beginIndex <= endIndex) {
                try {
                    reader = new BufferedReader(input);
                    result = new ArrayList();
                    lineNumber = 0;
                    while ((line = reader.readLine()) != null) {
                        lineNumber++;
                        if (lineNumber >= beginIndex) {
                            result.add(line);
                            if (lineNumber >= endIndex) break;
                        }
                    }
                } catch (Exception exx) {
                    System.out.println("getReaderDataLineList," +
                        CommonUtils.describeException(exx, this.errorLineLimit));
                    throw exx;
                } finally {
                    if (reader != null)
                        reader.close();
                    reader = null;
                }
            }
        }
        return result;
    }

    public ArrayList readLineRangeFromFile(String fileName, int beginIndex, int endIndex)
            throws IOException {

        FileReader fr = null;
        ArrayList list;
        try {
            fr = new FileReader(fileName);
            list = readLineRange(fr, beginIndex, endIndex);
        } finally {
            if (fr != null)
                fr.close();
        }

        return list;
    }

    /**
     * sourceName String ve ya InputStream türündedir!
     *
     * @param sourceName (Object) String (dosya adı) veya InputStream
     * @param destPath   (String) varsayılan olarak silinir ve yeniden oluşturulur.
     * @return (boolean) işlem tamamlandığında true, kaynak türü geçersiz ise false dönecek
     */
    public boolean copyFile(Object sourceName, String destPath)
            throws IOException {

        InputStream input = null;
        FileOutputStream out = null;
        byte[] buffer;
        int count;

        try {

            // A String is opened as a local file, and an InputStream is used as is and also closed
            // at the end. Any other type, null included, returns false before the destination is
            // opened.
            if (sourceName instanceof String)
                input = new FileInputStream((String) sourceName);
            else if (sourceName instanceof InputStream)
                input = (InputStream) sourceName;
            else
                return false;

            // FileOutputStream truncates an existing destination or creates a new one.
            out = new FileOutputStream(destPath);
            buffer = new byte[this.bufferSize];

            while ((count = input.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } catch (Exception exx) {
            System.out.println("CopyFile," +
                CommonUtils.describeException(exx, this.errorLineLimit));
            throw exx;
        } finally {
            // Close failures are printed, not thrown, so a finished copy still returns true.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Bir String in dosyaya yazılması
     *
     * @param fileName (String) Hedef dosya adı
     * @param text     (String) Yazılacak metin
     * @return (boolean) İşlem tamamlandığında true döner.
     */
    public boolean writeFile(String fileName, String text)
            throws IOException {

        FileWriter writer = null;

        try {
            // FileWriter replaces existing content and encodes with the platform default charset.
            writer = new FileWriter(fileName);
            writer.write(text);
        } catch (Exception exx) {
            System.out.println("writeFileData," +
                CommonUtils.describeException(exx, this.errorLineLimit));
            throw exx;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Byte dizisinin dosyaya yazılması
     *
     * @param bytes    (byte[]) Kaydedilecek byte dizisi
     * @param destName (String) Hedef dosya adı
     * @return (boolean) İşlem tamamlandığında true döner.
     */
    public boolean writeBytes(byte[] bytes,
                              String destName)
            throws IOException {

        FileOutputStream outStream = null;

        try {
            outStream = new FileOutputStream(destName);
            outStream.write(bytes);
        } catch (Exception exx) {
            System.out.println("CopyBytesToFile," +
                CommonUtils.describeException(exx, this.errorLineLimit));
            throw exx;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Nesnenin Java serileştirmesi ile dosyaya yazılması
     *
     * @param object   (Object) Kaydedilecek nesne
     * @param destName (String) Hedef dosya adı
     * @return (boolean) İşlem tamamlandığında true döner.
     */
    public boolean writeObject(Object object, String destName)
            throws IOException {

        // The object must be Serializable, otherwise writeObject throws NotSerializableException.
        ObjectOutputStream outStream = new ObjectOutputStream(new FileOutputStream(destName));

        try {
            outStream.writeObject(object);
        } finally {
            outStream.close();
        }

        return true;
    }

    /**
     * Android Uygulamasından InputStream den Byte[] aktarımı.
     *
     * @param input   (InputStream) Girdi akışı
     * @param maxSize (Integer) Maksimum byte sınırı
     * @return (byte[]) InputStream içeriği
     */
    public byte[] readBytes(InputStream input,Integer maxSize)
            throws Exception {

        byte[] bytes = null;
        ByteArrayOutputStream bos = null;
        byte[] buffer;
        int len = 0;
        int count;
        // A limit of 0 or less turns the size check off.
        int sizeLimit = CommonUtils.toInt(maxSize);

        // Null input returns null.
        if (input != null) {

            try {

                bos = new ByteArrayOutputStream();

                buffer = new byte[this.bufferSize];
                len = 0;

                while ((count = input.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                    len = bos.size();
                    // The check runs after each chunk, so up to one chunk past the limit is
                    // buffered first. Example: maxSize 100000 on a 150000-byte stream passes at
                    // 65536 and throws at 131072; the catch below logs and rethrows it.
                    if (sizeLimit > 0 && len > sizeLimit) {
                        throw new IOException("InputStream is too big! " +
                            "Maximum size can be " + maxSize + " bytes!");
                    }
                }

                bytes = bos.toByteArray();
            } catch (OutOfMemoryError oome) {
                String msg = CommonUtils.getResourceOrDefault("OutOfMemoryError");
                msg = msg + "(AppInputStreamAsBytes):" + CommonUtils.nullToEmpty(oome.getMessage());
                msg = msg + ", MemoryCrashSize:" + CommonUtils.round(len / (1024.0 * 1024.0)) + "MBytes";
                System.out.println(msg);
                throw new Exception(msg);
            } catch (Exception exx) {
                System.out.println("ReadInputStreamAsBytes," +
                    CommonUtils.describeException(exx, this.errorLineLimit));
                throw exx;
            } finally {

                if (bos != null)
                    bos.close();
                bos = null;

                // Closed in every outcome, so the caller hands ownership of the stream to this
                // method.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return bytes;
    }

    public byte[] readBytesFrom(String fileName,Integer maxSize)
            throws Exception {

        // openStream decides between URL and file; readBytes closes the stream it gets.
        InputStream input = openStream(fileName);
        return readBytes(input,maxSize);
    }

    /**
     * Harici bellek aygıtının dizin yolunu döndür
     *
     * @return (String) Bellek yolu (dir)
     */
    public String getBaseDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public ArrayList readLineList(Reader input)
            throws IOException {

        // Reads every line into a list, empty for empty input; closing the BufferedReader closes
        // the given Reader.
        BufferedReader reader = null;
        ArrayList result = null;
        String line;

        try {
            reader = new BufferedReader(input);
            result = new ArrayList();
            while ((line = reader.readLine()) != null) {
                result.add(line);
            }
        } catch (Exception exx) {
            System.out.println("getReaderDataLineList," +
                CommonUtils.describeException(exx, this.errorLineLimit));
            throw exx;
        } finally {
            if (reader != null)
                reader.close();
            reader = null;
        }

        return result;
    }

    public ArrayList readLineListFromFile(String fileName)
            throws IOException {

        FileReader fr = null;
        ArrayList list;
        try {
            fr = new FileReader(fileName);
            list = readLineList(fr);
        } finally {
            if (fr != null)
                fr.close();
        }

        return list;
    }

    public byte[] readBytesQuietly(String fileName,Integer maxSize) {

        // Any exception, including a missing file or an exceeded size limit, is logged and turns
        // into a null result.
        byte[] bytes = null;
        try {
            bytes = readBytesFrom(fileName,maxSize);
        } catch (Exception exx) {
            System.out.println(
                "readFileOrUrlBinaryAsBytesByNoException," +
                    CommonUtils.describeException(
                        exx, this.errorLineLimit));
        }

        return bytes;
    }

    public ArrayList listFilesMatching(String dirName, String fileExt) {

        // Null for an empty dirName or a path that is not a directory; otherwise a list, possibly
        // empty, of bare names of regular files that CommonUtils.hasExtension accepts.
        ArrayList names = null;

        if (!CommonUtils.isEmpty(dirName)) {

            int i, count;
            File files[];
            File file;
            File dir = new File(dirName);
            String name;

            if (dir.isDirectory()) {
                names = new ArrayList();
                files = dir.listFiles();
                // listFiles returns null on an I/O error, which counts as no entries.
                count = files == null ? 0 : files.length;
                for (i = 0; i < count; i++) {
                    if ((file = files[i]).isFile()) {
                        name = file.getName();
                        if (CommonUtils.hasExtension(name, fileExt)) {
                            names.add(name);
                        }
                    }
                }
            }
        }

        return names;
    }

    public File getFileOrNull(String fileName) {
        File file = new File(fileName);
        return (!file.exists()) ? null : file;
    }

    public boolean fileExists(String fileName) {
        return getFileOrNull(fileName) != null;
    }

    public boolean ensureDirectory(String dirName) {
        File file = new File(dirName);
        // True as soon as anything exists at the path, file or directory; otherwise the result of
        // creating it along with any missing parent directories.
        return file.exists() ? true : file.mkdirs();
    }

    /**
     * Belirtilen dizin listesindeki klasörleri bul
     *
     * @param dirName (String) Alt klasörleri aranacak dizin
     * @return ArrayList içindeki klasör isimleri
     */
    public ArrayList listSubdirectories(String dirName) {

        // Same null and empty-list rules as listFilesMatching, but collects bare directory names.
        ArrayList names = null;

        if (!CommonUtils.isEmpty(dirName)) {

            int i, count;
            File files[];
            File file;
            File dir = new File(dirName);

            if (dir.isDirectory()) {
                names = new ArrayList();
                files = dir.listFiles();
                count = files == null ? 0 : files.length;
                for (i = 0; i < count; i++) {
                    if ((file = files[i]).isDirectory()) {
                        names.add(file.getName());
                    }
                }
            }
        }

        return names;

    }

    public boolean isUrl(String fileName) {
        // The prefix test is case-sensitive, so "HTTP:" is treated as a file path.
        return (CommonUtils.isEmpty(fileName)) ? false :
            (fileName.startsWith("http:") ||
                fileName.startsWith("https:") ||
                fileName.startsWith("file:"));
    }

    public InputStream openUrlStream(String urlString)
            throws IOException {

        InputStream is = null;
        // An empty string yields a null stream; a malformed one throws MalformedURLException from
        // the URL constructor.
        URL url = CommonUtils.isEmpty(urlString) ? null :
            new URL(urlString);

        if (url != null) {

            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            is = connection.getInputStream(); //URL adresinden bir input stream oluşturuluyor
        }

        return is;
    }

    public InputStream openFileStream(String pathName)
            throws Exception {

        File file = getFileOrNull(pathName);
        if (file == null) {
            // A missing file raises a generic Exception rather than FileNotFoundException.
            throw new Exception("FileName:" + pathName + " is not exists!");
        }

        return new FileInputStream(file);
    }

    public InputStream openStream(String fileOrURL)
            throws Exception {

        return isUrl(fileOrURL) ? openUrlStream(fileOrURL) : openFileStream(fileOrURL);
    }

    public double getFileSizeKb(String pathName) {
        File file = getFileOrNull(pathName);
        // -1.0 marks a missing file. Example: 1536 bytes gives 1.5 before CommonUtils.round.
        if (file == null)
            return -1.0;
        long sizeBytes = file.length();
        return CommonUtils.round((double) sizeBytes / (double) 1024);
    }

}
