package midavia.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import midavia.sqlitecommon.IniFile;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    @Test
    public void firstStartShowsTheMainScreenAndRecordsTheInstall() throws Exception {
        SQLiteDbManActivity main = startMain();
        String title = ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
        assertTrue(title, title.startsWith("SQLite DB Manager, V1.34, "));
        assertEquals("Database", ((TextView) main.findViewById(R.id.tvDatabase)).getText().toString());
        assertTrue(((ViewGroup) main.findViewById(R.id.adLayout)).getChildCount() > 0);
        assertTrue(new File(storage, "DbStudio/confSSql/sqliteDbMan.ini").isFile());
        setStatic(IniFile.class, "instance", null);
        assertEquals("1.34", IniFile.getValue("SQLiteDBManVersion"));
    }
}
