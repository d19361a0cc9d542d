package app.gps.track;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class TrackDatabase extends SQLiteOpenHelper {
    public final int getPointCount() {
        // Returns the number of queued points, or 0 if the cursor has no row.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM points", null);
        int i;
        try {
            i = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        CloseableKt.closeFinally(cursor, null);
        return i;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        // Only t, lat and lng are required. The other columns may be NULL and take the optional
        // keys that LocationHandler puts in each point.
        db.execSQL("CREATE TABLE points (\n    id  INTEGER PRIMARY KEY AUTOINCREMENT,\n    t   INTEGER NOT NULL,\n    lat REAL NOT NULL,\n    lng REAL NOT NULL,\n    acc REAL, alt REAL, spd REAL, hdg REAL,\n    sat INTEGER, bat INTEGER\n)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Intrinsics.checkNotNullParameter(db, "db");
    }

    public TrackDatabase(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }
}
