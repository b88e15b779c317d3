package com.rentevio.ik.filemanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;

import a.a.a.m;
import a.a.a.p;

public class DosListParserTest {
    @Test
    public void readsPmTimesPaddedNamesAndDoubleSpaces() throws Exception {
        final Field field = FtpTask.class.getDeclaredField("listParser");
        field.setAccessible(true);
        final m[] files = ((p) field.get(null)).a(new String[]{
                "01-15-2020  02:30PM       <DIR>          Snapshot",
                "03-02-2021 11:05AM            1024   board 1.jpg"});

        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        assertEquals(1, files[0].c());
        assertEquals("Snapshot", files[0].b());
        assertEquals("2020-01-15 14:30", format.format(files[0].a()));
        assertEquals(0, files[1].c());
        assertEquals(1024, files[1].d());
        assertEquals("board 1.jpg", files[1].b());
        assertEquals("2021-03-02 11:05", format.format(files[1].a()));
    }
}
