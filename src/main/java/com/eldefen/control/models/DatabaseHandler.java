/*
 * Stores EldeFen devices, groups, device types and automatic timers in one SQLite database, and
 * gives the rest of the app read and write methods over it. onCreate builds six tables and seeds
 * one group and six device types. onUpgrade brings an older database forward through guarded
 * version steps. Devices are found either by their autoincrement id or by MAC address, and groups
 * by id or by unique name. Device–group and device–timer links live in separate mapping tables.
 * Database methods fetch a handle from the helper on each call rather than keeping one in a field,
 * and several device values are paired with a 0/1 update flag that the value setters clear and the
 * setUpdated methods set.
 */
package com.eldefen.control.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.eldefen.control.R;
import com.eldefen.control.data.AutomaticTimer;
import com.eldefen.control.data.DeviceType;
import com.eldefen.control.data.EldeFenDevice;
import com.eldefen.control.data.EldeFenGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * This class stores and manages the EldeFen Groups/Devices in a SQLite Database
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Log tag taken from the runtime class, so a subclass would log under its own simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    // Database Version
    private static final int DATABASE_VERSION = 26;

    // Database Name
    private static final String DATABASE_NAME = "EldeFenDatabase.db";

    private Context context;

    // Heizgeräte Tabelle
    private static final String TABLE_DEVICE = "Ex_device";

    // Gruppen Tabelle
    private static final String TABLE_GROUP = "Ex_group";

    // Gerätegruppen Zuordnungstabelle
    private static final String TABLE_DEVICE_GROUP = "Ex_device_group";

    // Typ Tabelle
    private static final String TABLE_DEVICE_TYPE = "Ex_device_type";

    // Timer Tabelle
    private static final String TABLE_TIMER = "Ex_timer";

    // Zuordnungstabelle zwischen Geräte und Timer
    private static final String TABLE_DEVICE_TIMER = "Ex_device_timer";

    // Device Table Columns names
    private static final String KEY_DEVICE_ID = "id";
    /**
     * The order of the device columns in onCreate fixes the numeric positions 0 to 25 that the
     * device readers pass to getString and getInt, for example 16 for hausautomation and 23 to 25
     * for the last three flags.
     */
    private static final String KEY_DEVICE_NAME = "name";
    private static final String KEY_DEVICE_MAC_ADDRESS = "mac_address";
    private static final String KEY_DEVICE_SERIAL_NUMBER = "serial_number";
    private static final String KEY_DEVICE_TYPE_ID = "type_id";
    private static final String KEY_DEVICE_PW = "device_pw";
    private static final String KEY_DEVICE_FW = "device_fw";
    private static final String KEY_DEVICE_TIME = "device_time";
    private static final String KEY_DEVICE_MODUL = "device_modul";

    private static final String KEY_DEVICE_MAXHEAT = "device_maxheat";
    private static final String KEY_DEVICE_MINHEAT = "device_minheat";
    private static final String KEY_DEVICE_FIXHEAT = "device_fixheat";
    private static final String KEY_DEVICE_DARFCONFIG = "device_darfconfig";

    private static final String KEY_DEVICE_ANTIFREEZE = "device_antifreeze";
    private static final String KEY_DEVICE_MAXTEMP = "device_maxtemp";
    private static final String KEY_DEVICE_AUTIOMATIC_STATUS = "device_automatic_status";
    private static final String KEY_DEVICE_HAUSAUTOMATION = "device_hausautomation";
    /**
     * Each *_UPDATE column is a 0/1 flag paired with a value column. The value setters write 0
     * next to the new value, the setUpdated methods write 1, and getUpdateStatus returns true only
     * for 1.
     */
    private static final String KEY_DEVICE_ANTIFREEZE_UPDATE = "device_antifreeze_update";
    private static final String KEY_DEVICE_MAXTEMP_UPDATE = "device_maxtemp_update";
    private static final String KEY_DEVICE_AUTIOMATIC_STATUS_UPDATE = "device_automatic_status_update";
    private static final String KEY_DEVICE_TIME_UPDATE = "device_time_update";

    private static final String KEY_DEVICE_TEMPSENS = "device_tempsense";
    private static final String KEY_DEVICE_TEMPSENSBAT = "device_tempsensebat";

    private static final String KEY_DEVICE_PWon100percent = "device_pwon100percent";
    private static final String KEY_DEVICE_LED = "device_led";
    private static final String KEY_DEVICE_HIGHTEMP = "device_hightemperature";

    // Group Table Columns names
    private static final String KEY_GROUP_ID = "id";
    private static final String KEY_GROUP_NAME = "name";

    // Device-Group Table Columns names
    private static final String KEY_DEVICE_GROUP_ID = "id";
    /**
     * A mapping row links one device to one group. The schema does not stop the same pair being
     * stored twice, and joins over this table then return the device once per row.
     */
    private static final String KEY_DEVICE_GROUP_DEVICE_ID = "EX_device_id";
    private static final String KEY_DEVICE_GROUP_GROUP_ID = "Ex_group_id";

    // Type Table Columns names
    private static final String KEY_TYPE_ID = "id";
    private static final String KEY_TYPE_NAME = "name";
    private static final String KEY_TYPE_ICON_ID = "icon";
    /**
     * Category string of a type. onCreate seeds ExHEAT for four types and ExLEDdim for two, and
     * getAllDeviceType(String) filters on this column.
     */
    private static final String KEY_TYPE_ART = "art";

    // Timer Table Columns names
    private static final String KEY_TIMER_ID = "id";
    /**
     * A timer row holds only status, temperature and the HH/MM values. Which device and slot it
     * belongs to is stored in the device-timer mapping table.
     */
    private static final String KEY_TIMER_STATUS = "status";
    private static final String KEY_TIMER_TEMP = "temperature";
    private static final String KEY_TIMER_HH = "HH";
    private static final String KEY_TIMER_MM = "MM";

    // Device Timer Table Columns names
    private static final String KEY_DEVICE_TIMER_ID = "id";
    private static final String KEY_DEVICE_TIMER_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_TIMER_TIMER_ID = "timer_id";
    private static final String KEY_DEVICE_TIMER_DAY = "day";
    /**
     * Slot number of a timer within its device. setDeviceTimer uses the pair (device_id, count) to
     * decide whether to insert a new timer or update the one already linked.
     */
    private static final String KEY_DEVICE_TIMER_NUMBER = "count";

    /**
     * Looks the name up in sqlite_master. The tbl_name column there names the table that an entry
     * belongs to, so an index or trigger on the table also counts. Returns false when no row
     * matches, and closes the cursor on both paths.
     */
    public boolean isTableExists(String tableName, SQLiteDatabase sqLiteDatabase) {
        Cursor cursor = sqLiteDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Passes the fixed file name and version to SQLiteOpenHelper. No database is opened until the
     * first getWritableDatabase or getReadableDatabase call, which then runs onCreate or onUpgrade
     * as needed.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Creating tables..");
        // Turns on foreign key enforcement for this connection only. SQLite leaves it off on each
        // new connection, so the ON DELETE CASCADE clauses below do not act later unless a
        // connection enables it again. The delete methods therefore remove mapping rows
        // themselves.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Create TABLE_DEVICE table SQL
        String CREATE_DEVICE_TABLE = "CREATE TABLE " + TABLE_DEVICE
                + " ("
                + KEY_DEVICE_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + KEY_DEVICE_NAME + " TEXT NOT NULL, "
                + KEY_DEVICE_MAC_ADDRESS + " TEXT NOT NULL, "
                + KEY_DEVICE_SERIAL_NUMBER + " TEXT NOT NULL, "
                + KEY_DEVICE_TYPE_ID + " INTEGER NOT NULL, "
                + KEY_DEVICE_PW + " TEXT, "
                + KEY_DEVICE_FW + " TEXT, "
                + KEY_DEVICE_TIME + " TEXT, "
                + KEY_DEVICE_MODUL + " INTEGER,"
                + KEY_DEVICE_MAXHEAT + " INTEGER,"
                + KEY_DEVICE_MINHEAT + " INTEGER,"
                + KEY_DEVICE_FIXHEAT + " INTEGER,"
                + KEY_DEVICE_DARFCONFIG + " INTEGER, "
                + KEY_DEVICE_ANTIFREEZE + " REAL, "
                + KEY_DEVICE_MAXTEMP + " REAL, "
                + KEY_DEVICE_AUTIOMATIC_STATUS + " INTEGER, "
                + KEY_DEVICE_HAUSAUTOMATION + " INTEGER, "
                + KEY_DEVICE_ANTIFREEZE_UPDATE + " INTEGER, "
                + KEY_DEVICE_MAXTEMP_UPDATE + " INTEGER, "
                + KEY_DEVICE_AUTIOMATIC_STATUS_UPDATE + " INTEGER, "
                + KEY_DEVICE_TIME_UPDATE + " INTEGER,"
                + KEY_DEVICE_TEMPSENS + " TEXT,"
                + KEY_DEVICE_TEMPSENSBAT + " TEXT,"
                + KEY_DEVICE_PWon100percent + " INTEGER,"
                + KEY_DEVICE_LED + " INTEGER,"
                + KEY_DEVICE_HIGHTEMP + " INTEGER"
                + ");";
        // Readers hard-code these column positions: id 0, name 1, MAC 2, serial 3, type 4,
        // password 5, firmware 6, time 7, modul 8.
        db.execSQL(CREATE_DEVICE_TABLE);

        // Create TABLE_GROUP table SQL
        String CREATE_GROUP_TABLE = "CREATE TABLE " + TABLE_GROUP
                + " ("
                + KEY_GROUP_ID + " INTEGER PRIMARY KEY, "
                + KEY_GROUP_NAME + " TEXT NOT NULL UNIQUE"
                + ");";
        db.execSQL(CREATE_GROUP_TABLE);

        // Create TABLE_DEVICE_GROUP table SQL
        String CREATE_DEVICE_GROUP_TABLE = "CREATE TABLE " + TABLE_DEVICE_GROUP
                + " ("
                + KEY_DEVICE_GROUP_DEVICE_ID + " INTEGER, "
                + KEY_DEVICE_GROUP_GROUP_ID + " INTEGER, "
                + KEY_DEVICE_GROUP_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "FOREIGN KEY(" + KEY_DEVICE_GROUP_DEVICE_ID + ") REFERENCES " + TABLE_DEVICE + "(" + KEY_DEVICE_ID + ") ON DELETE CASCADE, "
                + "FOREIGN KEY(" + KEY_DEVICE_GROUP_GROUP_ID + ") REFERENCES " + TABLE_GROUP + "(" + KEY_GROUP_ID + ") ON DELETE CASCADE"
                + ");";
        // Both foreign keys cascade, so on a connection with enforcement on, deleting a device or
        // a group also drops its mapping rows.
        db.execSQL(CREATE_DEVICE_GROUP_TABLE);

        // Create TABLE_DEVICE_TYPE table SQL
        String CREATE_TABLE_TYPE = "CREATE TABLE " + TABLE_DEVICE_TYPE + "(" + KEY_TYPE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_TYPE_NAME + " TEXT, " + KEY_TYPE_ICON_ID + " INTEGER, " + KEY_TYPE_ART + " TEXT " + ");";
        // Create table
        db.execSQL(CREATE_TABLE_TYPE);

        // The timer table stores the time as two separate integer columns, HH and MM. MM can be
        // NULL in rows stored before version 24, and the upgrade step for that version replaces
        // such values with 0.
        String CREATE_TABLE_TIMER = "CREATE TABLE " + TABLE_TIMER + "(" + KEY_TIMER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_TIMER_STATUS + " INTEGER, " + KEY_TIMER_TEMP + " REAL, " + KEY_TIMER_HH + " INTEGER, " + KEY_TIMER_MM + " INTEGER);";
        // Create table
        db.execSQL(CREATE_TABLE_TIMER);

        // The day column is declared here, but setDeviceTimer writes only device_id, timer_id and
        // count, so day stays NULL in the rows it inserts.
        String CREATE_TABLE_DEVICE_TIMER = "CREATE TABLE " + TABLE_DEVICE_TIMER + "(" + KEY_DEVICE_TIMER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_DEVICE_TIMER_DEVICE_ID + " INTEGER, " + KEY_DEVICE_TIMER_TIMER_ID + " INTEGER, " + KEY_DEVICE_TIMER_DAY + " INTEGER, " + KEY_DEVICE_TIMER_NUMBER + " INTEGER, "
                + "FOREIGN KEY(" + KEY_DEVICE_TIMER_TIMER_ID + ") REFERENCES " + TABLE_TIMER + "(" + KEY_TIMER_ID + ") ON DELETE CASCADE, "
                + "FOREIGN KEY(" + KEY_DEVICE_TIMER_DEVICE_ID + ") REFERENCES " + TABLE_DEVICE + "(" + KEY_DEVICE_ID + ") ON DELETE CASCADE"
                + ");";
        // Create table
        db.execSQL(CREATE_TABLE_DEVICE_TIMER);

        // Create Standard Group
        ContentValues cv = new ContentValues();
        // Seeds one default group; as the first row in an empty table it gets id 1.
        cv.put(KEY_GROUP_NAME,"Wintergarten");
        db.insert(TABLE_GROUP, null, cv);

        // Create Heat Passion
        ContentValues cv_heartPassion = new ContentValues();
        cv_heartPassion.put(KEY_TYPE_NAME,"Heat Passion");
        // Stores a compiled drawable resource id as an integer. setDeviceTypeIcon can overwrite it
        // later by type name.
        cv_heartPassion.put(KEY_TYPE_ICON_ID, R.drawable.ic_heatpassion);
        cv_heartPassion.put(KEY_TYPE_ART, "ExHEAT");
        // AUTOINCREMENT starts at 1 in the new table, so the six seeded types get ids 1 to 6 in
        // insertion order: Heat Passion 1, Heat Shine 2, Heat Tube 3, Heat Zone 4, LED Tube 5, LED
        // Spot 6.
        db.insert(TABLE_DEVICE_TYPE, null, cv_heartPassion);

        // Create Heat Shine
        ContentValues cv_heartShine = new ContentValues();
        cv_heartShine.put(KEY_TYPE_NAME,"Heat Shine");
        cv_heartShine.put(KEY_TYPE_ICON_ID, R.drawable.ic_heatshine);
        cv_heartShine.put(KEY_TYPE_ART, "ExHEAT");
        db.insert(TABLE_DEVICE_TYPE, null, cv_heartShine);

        // Create Heat Tube
        ContentValues cv_heartTube = new ContentValues();
        cv_heartTube.put(KEY_TYPE_NAME,"Heat Tube");
        cv_heartTube.put(KEY_TYPE_ICON_ID, R.drawable.ic_heattube);
        cv_heartTube.put(KEY_TYPE_ART, "ExHEAT");
        db.insert(TABLE_DEVICE_TYPE, null, cv_heartTube);

        // Create Heat Zone
        ContentValues cv_heartZone = new ContentValues();
        cv_heartZone.put(KEY_TYPE_NAME,"Heat Zone");
        cv_heartZone.put(KEY_TYPE_ICON_ID, R.drawable.ic_heatzone);
        cv_heartZone.put(KEY_TYPE_ART, "ExHEAT");
        db.insert(TABLE_DEVICE_TYPE, null, cv_heartZone);

        // Create LedTube
        ContentValues cv_ledTube = new ContentValues();
        cv_ledTube.put(KEY_TYPE_NAME,"LED Tube");
        cv_ledTube.put(KEY_TYPE_ICON_ID, R.drawable.ic_ledtube);
        // The two LED types use the ExLEDdim category, so getAllDeviceType("ExLEDdim") returns
        // these two rows and getAllDeviceType("ExHEAT") the four rows above.
        cv_ledTube.put(KEY_TYPE_ART, "ExLEDdim");
        db.insert(TABLE_DEVICE_TYPE, null, cv_ledTube);

        // Create LedSpot
        ContentValues cv_ledSpot = new ContentValues();
        cv_ledSpot.put(KEY_TYPE_NAME,"LED Spot");
        cv_ledSpot.put(KEY_TYPE_ICON_ID, R.drawable.ic_ledspot);
        cv_ledSpot.put(KEY_TYPE_ART, "ExLEDdim");
        db.insert(TABLE_DEVICE_TYPE, null, cv_ledSpot);
    }

    /**
     * Runs inside the helper's upgrade transaction when the stored version is below
     * DATABASE_VERSION. Each step is guarded by an old/new range, so one call from any older
     * version applies every later step in order. For example, an upgrade from 17 to 26 runs the
     * steps for 18, 19, 20, 24, 25 and 26 and skips those for 16 and 17.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrade database..");

        // On a read-only handle nothing is changed, and that includes the version number.
        if(!db.isReadOnly()) {
            // The two timer tables are created when missing rather than by a version step, so any
            // upgrade adds them whatever the old version was.
            if(!isTableExists(TABLE_TIMER, db)) {
                String CREATE_TABLE_TIMER = "CREATE TABLE " + TABLE_TIMER + "(" + KEY_TIMER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + KEY_TIMER_STATUS + " INTEGER, " + KEY_TIMER_TEMP + " REAL, " + KEY_TIMER_HH + " INTEGER, " + KEY_TIMER_MM + " INTEGER);";
                // Create table
                db.execSQL(CREATE_TABLE_TIMER);
            }

            if(!isTableExists(TABLE_DEVICE_TIMER, db)) {
                String CREATE_TABLE_DEVICE_TIMER = "CREATE TABLE " + TABLE_DEVICE_TIMER + "(" + KEY_DEVICE_TIMER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + KEY_DEVICE_TIMER_DEVICE_ID + " INTEGER, " + KEY_DEVICE_TIMER_TIMER_ID + " INTEGER, " + KEY_DEVICE_TIMER_DAY + " INTEGER, " + KEY_DEVICE_TIMER_NUMBER + " INTEGER, "
                        + "FOREIGN KEY(" + KEY_DEVICE_TIMER_TIMER_ID + ") REFERENCES " + TABLE_TIMER + "(" + KEY_TIMER_ID + ") ON DELETE CASCADE, "
                        + "FOREIGN KEY(" + KEY_DEVICE_TIMER_DEVICE_ID + ") REFERENCES " + TABLE_DEVICE + "(" + KEY_DEVICE_ID + ") ON DELETE CASCADE"
                        + ");";
                // Create table
                db.execSQL(CREATE_TABLE_DEVICE_TIMER);
            }

            // Device rows with type id 0 match no type row, because seeded type ids start at 1, so
            // the INNER JOIN readers drop them. This step moves them to type 2, which is Heat
            // Shine in a table seeded by onCreate.
            if (oldVersion <= 15 && newVersion >= 16) {
                //Update
                ContentValues updtDeviceValues = new ContentValues();
                updtDeviceValues.put(KEY_DEVICE_TYPE_ID, 2);
                db.update(TABLE_DEVICE, updtDeviceValues, KEY_DEVICE_TYPE_ID + " = ?", new String[]{"0"});
            }
            if (oldVersion <= 16 && newVersion >= 17) {
                //Update
                db.execSQL("ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " + KEY_DEVICE_HAUSAUTOMATION + " INTEGER;");
                // The condition WHERE id is true for every row with a nonzero id, and
                // AUTOINCREMENT ids start at 1, so this sets the new column to 0 for every
                // existing device.
                db.execSQL("UPDATE " + TABLE_DEVICE + " SET " + KEY_DEVICE_HAUSAUTOMATION + "=0 WHERE " + KEY_DEVICE_ID);
            }

            if (oldVersion <= 17 && newVersion >= 18) {

                // Four ALTER statements are needed because SQLite's ADD COLUMN adds one column per
                // statement. The UPDATE that follows starts all four flags at 0 for existing
                // devices, using the same every-row WHERE id condition as the step above.
                db.execSQL("ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " + KEY_DEVICE_ANTIFREEZE_UPDATE + " INTEGER; ");
                db.execSQL("ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " + KEY_DEVICE_MAXTEMP_UPDATE + " INTEGER; ");
                db.execSQL("ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " + KEY_DEVICE_AUTIOMATIC_STATUS_UPDATE + " INTEGER; ");
                db.execSQL("ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " + KEY_DEVICE_TIME_UPDATE + " INTEGER;");


                //Update
                db.execSQL("UPDATE " + TABLE_DEVICE + " SET " + KEY_DEVICE_ANTIFREEZE_UPDATE + "=0," + KEY_DEVICE_MAXTEMP_UPDATE + "=0, "
                        + KEY_DEVICE_AUTIOMATIC_STATUS_UPDATE + "=0, " + KEY_DEVICE_TIME_UPDATE + "=0 WHERE " + KEY_DEVICE_ID);
            }

            if (oldVersion <= 18 && newVersion >= 19) {

                // No default value is written here, so existing devices keep NULL in the new TEXT
                // column until setTempsens runs; the same holds for the battery column in the next
                // step.
                db.execSQL("ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " + KEY_DEVICE_TEMPSENS + " TEXT;");

            }

            if (oldVersion <= 19 && newVersion >= 20) {

                db.execSQL("ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " + KEY_DEVICE_TEMPSENSBAT + " TEXT;");

            }

            if (oldVersion <= 23 && newVersion >= 24) {

                // Replaces NULL minutes with 0 so that getDeviceTimers, which parses MM with
                // Integer.parseInt, can read timers stored before version 24.
                db.execSQL("UPDATE " + TABLE_TIMER + " SET " + KEY_TIMER_MM + "=0 WHERE " + KEY_TIMER_MM + " is null");

            }

            if (oldVersion <= 24 && newVersion >= 25) {
                // The three flag columns start as NULL. Only the 100 percent flag gets a 0
                // default, in the next step, so LED and high temperature stay NULL until written,
                // and getLED and getHighTemp read NULL as 0.
                db.execSQL("ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " + KEY_DEVICE_PWon100percent + " INTEGER;");
                db.execSQL("ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " + KEY_DEVICE_LED + " INTEGER;");
                db.execSQL("ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " + KEY_DEVICE_HIGHTEMP + " INTEGER;");
            }

            if (oldVersion <= 25 && newVersion >= 26) {
                // A database upgraded from version 25 runs only this step, which fills the 100
                // percent flag with 0 for every existing device through the every-row WHERE id
                // condition.
                db.execSQL("UPDATE " + TABLE_DEVICE + " SET " + KEY_DEVICE_PWon100percent + "=0 WHERE " + KEY_DEVICE_ID);
            }

            // Records newVersion as the database's user_version.
            db.setVersion(newVersion);
        }

    }

    /**
     * Gets all heater groups
     * @return a List of all EldeFenGroup Objects
     */
    public ArrayList<EldeFenGroup> getAllGroups() {
        Log.i(TAG, "Getting all heater groups..");
        ArrayList<EldeFenGroup> groupList = new ArrayList<>();

        // The handle is closed at the end of the method; the helper opens a new one on the next
        // getWritableDatabase or getReadableDatabase call.
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            // Reads columns by position: 0 is the group id, parsed from its text form, and 1 is
            // the name. Rows come back in table order, and an empty table gives an empty list
            // rather than null.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_GROUP, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    EldeFenGroup group = new EldeFenGroup(
                            Integer.parseInt(cursor.getString(0)), // Group ID
                            cursor.getString(1)); // Group Name
                    // Adding group to list
                    groupList.add(group);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }else{
            return null;
        }
        return groupList;
    }

    /**
     * Gets all heater group names
     * @return all names as a List of Strings
     */
    public List<String> getAllGroupStrings() {
        Log.i(TAG, "Getting all Eldefen group Strings..");
        List<String> groupStringList = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            // Same scan as getAllGroups, but it keeps only column 1, the group name.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_GROUP, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    groupStringList.add(cursor.getString(1)); // Group Name
                } while (cursor.moveToNext());
            }
            db.close();
        }else{
            return null;
        }
        return groupStringList;
    }

    /**
     * Looks a column up by name instead of by position. getColumnIndexOrThrow throws
     * IllegalArgumentException when the cursor has no such column, so a wrong key fails at once
     * instead of reading another field.
     */
    private String getValueOfColumn(Cursor cursor, String columnTag) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnTag));
    }

    /**
     * Long variant of the name lookup; setDeviceTimer uses it to read timer_id without parsing
     * text.
     */
    private long getValueOfColumn_long(Cursor cursor, String columnTag) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnTag));
    }

    /**
     * Gets all (assigned and unassigned) devices
     * @return a List of all EldeFenDevice Objects
     */
    public List<EldeFenDevice> getAllDevices() {
        Log.i(TAG, "Getting all heater devices..");
        List<EldeFenDevice> deviceList = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            // The INNER JOIN drops devices whose type_id has no row in the type table. SELECT *
            // lists the device columns first, so positions 0 to 25 follow the device table's
            // CREATE order and the four type columns come after them.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DEVICE + " INNER JOIN " + TABLE_DEVICE_TYPE + " ON " + TABLE_DEVICE + "." + KEY_DEVICE_TYPE_ID + " = " + TABLE_DEVICE_TYPE + "." + KEY_TYPE_ID, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    // Only some columns go into the object. Positions 9 to 15 and 17 to 22 (heat
                    // levels, config, temperatures, automatic status, update flags and sensor
                    // fields) are read through their own getters in this class.
                    EldeFenDevice device = new EldeFenDevice(
                            Long.parseLong(cursor.getString(0)), // Device ID
                            cursor.getString(1), // Device Name
                            cursor.getString(2), // Device MAC
                            cursor.getString(3), // Device SN
                            Long.parseLong(cursor.getString(4)), // Device Type ID
                            cursor.getString(5), // Device PW
                            cursor.getString(6), // Device FW
                            cursor.getString(7), // Device Time
                            cursor.getInt(8), // Device Modul
                            cursor.getInt(16), // Device Hausautomation
                            cursor.getInt(23), // Device 100%PW
                            cursor.getInt(24), // Device LED on/off
                            cursor.getInt(25)  // Device high temp on/off
                    );
                    // Adding device to list
                    deviceList.add(device);
                } while (cursor.moveToNext());
            }
            db.close();
        }else{
            return null;
        }
        return deviceList;
    }

    /**
     * Gets all devices of a specific group
     * @param group EldeFenGroup Object
     * @return a List of all EldeFenDevice Objects that are part of the given group
     */
    public ArrayList<EldeFenDevice> getAllDevicesOfGroup(EldeFenGroup group){
        // Get all Devices of Group
        return getAllDevicesOfGroup(group.getId());
    }

    /**
     * Gets all devices of a specific group
     * @param groupId EldeFenGroup id
     * @return a List of all EldeFenDevice Objects that are part of the given group
     */
    public ArrayList<EldeFenDevice> getAllDevicesOfGroup(long groupId) {
        Log.i(TAG, "Getting all heater devices of group ID \"" + groupId + "\"..");
        ArrayList<EldeFenDevice> deviceList = new ArrayList<>();

        // The group id is concatenated as a number. The device table comes first in FROM, so
        // device columns still lead each row, followed by the three mapping columns and then the
        // type columns, and the same positions apply. A device mapped to the group twice appears
        // twice in the list.
        String selectQuery = "SELECT * FROM " + TABLE_DEVICE + " INNER JOIN " + TABLE_DEVICE_GROUP + " " +
                "ON " + TABLE_DEVICE + "." + KEY_DEVICE_ID + " = " + TABLE_DEVICE_GROUP + "." + KEY_DEVICE_GROUP_DEVICE_ID + " " +
                "INNER JOIN " + TABLE_DEVICE_TYPE + " ON " + TABLE_DEVICE + "." + KEY_DEVICE_TYPE_ID + " = " +
                TABLE_DEVICE_TYPE + "." + KEY_TYPE_ID +
                " WHERE " + TABLE_DEVICE_GROUP + "." + KEY_DEVICE_GROUP_GROUP_ID + " = " + groupId;

        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    EldeFenDevice device = new EldeFenDevice(
                            Long.parseLong(cursor.getString(0)), // Device ID
                            cursor.getString(1), // Device Name
                            cursor.getString(2), // Device MAC
                            cursor.getString(3), // Device SN
                            Long.parseLong(cursor.getString(4)), // Device Type ID
                            cursor.getString(5), // Device PW
                            cursor.getString(6), // Device FW
                            cursor.getString(7), // Device Time
                            cursor.getInt(8), // Device Modul
                            cursor.getInt(16), // Device Hausautomation
                            cursor.getInt(23), // Device 100%PW
                            cursor.getInt(24), // Device LED on/off
                            cursor.getInt(25)  // Device high temp on/off
                    );
                    // Adding device to list
                    deviceList.add(device);
                } while (cursor.moveToNext());
            }
            db.close();
        }else{
            return null;
        }
        return deviceList;
    }

    /**
     * Gets all groups of a given device
     * @param device an EldeFenDevice Object
     * @return a List of all EldeFenGroup Objects that contain the given device
     */
    public List<EldeFenGroup> getAllGroupsForDevice(EldeFenDevice device) {
        Log.i(TAG, "Getting all heater groups for device \"" + device.getName() + "\"..");
        List<EldeFenGroup> groupList = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_GROUP + " INNER JOIN " + TABLE_DEVICE_GROUP + " " +
                "ON " + TABLE_GROUP + "." + KEY_GROUP_ID + " = " + TABLE_DEVICE_GROUP + "." + KEY_DEVICE_GROUP_GROUP_ID +
                " WHERE " + TABLE_DEVICE_GROUP + "." + KEY_DEVICE_GROUP_DEVICE_ID + " = " + device.getId();

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                EldeFenGroup group = new EldeFenGroup(
                        Integer.parseInt(cursor.getString(0)), // Group ID
                        cursor.getString(1)); // Group Name
                // Adding group to list
                groupList.add(group);
            } while (cursor.moveToNext());
        }
        db.close();
        return groupList;
    }

    /**
     * Gets all unassigned devices
     * @return a List of all unassigned EldeFenDevice Objects
     */
    public ArrayList<EldeFenDevice> getAllUnassignedDevices() {
        Log.i(TAG, "Getting all unassigned heater devices..");
        ArrayList<EldeFenDevice> deviceList = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            // The LEFT JOIN keeps every device and fills the mapping columns with NULL where no
            // mapping row exists, and the IS NULL filter keeps just those devices. For example,
            // with devices 1, 2 and 3 and only 2 mapped, the result is devices 1 and 3. The type
            // INNER JOIN then drops any device whose type is unknown.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DEVICE + " LEFT JOIN " + TABLE_DEVICE_GROUP + " ON " +
                    TABLE_DEVICE + "." + KEY_DEVICE_ID + " = " + TABLE_DEVICE_GROUP + "." + KEY_DEVICE_GROUP_DEVICE_ID + " INNER JOIN " + TABLE_DEVICE_TYPE + " ON " + TABLE_DEVICE + "." + KEY_DEVICE_TYPE_ID + " = " + TABLE_DEVICE_TYPE + "." + KEY_TYPE_ID + " WHERE " + TABLE_DEVICE_GROUP + "." + KEY_DEVICE_GROUP_DEVICE_ID + " IS NULL", null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    EldeFenDevice device = new EldeFenDevice(
                            Long.parseLong(cursor.getString(0)), // Device ID
                            cursor.getString(1), // Device Name
                            cursor.getString(2), // Device MAC
                            cursor.getString(3), // Device SN
                            Long.parseLong(cursor.getString(4)), // Device Type ID
                            cursor.getString(5), // Device PW
                            cursor.getString(6), // Device FW
                            cursor.getString(7), // Device Time
                            cursor.getInt(8), // Device Modul
                            cursor.getInt(16), // Device Hausautomation
                            cursor.getInt(23), // Device 100%PW
                            cursor.getInt(24), // Device LED on/off
                            cursor.getInt(25)  // Device high temp on/off
                    );
                    // Adding device to list
                    deviceList.add(device);
                } while (cursor.moveToNext());
            }
            db.close();
        }else{
            return null;
        }
        return deviceList;
    }

    /**
     * Gets all Device types
     * @return a List of all DeviceType Objects
     */
    public List<DeviceType> getAllDeviceType() {
        Log.i(TAG, "Getting all Device Types");
        List<DeviceType> deviceList = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            // Reads by column name, so the result does not depend on the type table's column
            // order. The icon column is INTEGER and is parsed back from its text form.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DEVICE_TYPE, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    DeviceType type = new DeviceType(
                            (Long.parseLong(getValueOfColumn(cursor, KEY_TYPE_ID))),
                            getValueOfColumn(cursor, KEY_TYPE_NAME),
                            (Integer.parseInt(getValueOfColumn(cursor, KEY_TYPE_ICON_ID)))
                            ,getValueOfColumn(cursor, KEY_TYPE_ART)
                    );
                    // Adding device to list
                    deviceList.add(type);
                } while (cursor.moveToNext());
            }
            db.close();
        }else{
            return null;
        }
        return deviceList;
    }

    /**
     * Gets all Device types of a given art
     * @param art the art of the device types
     * @return a List of all matching DeviceType Objects
     */
    public List<DeviceType> getAllDeviceType(String art) {
        Log.i(TAG, "Getting all Device Types");
        List<DeviceType> deviceList = new ArrayList<>();

        // The category is passed as a bound argument, and = compares case-sensitively. For
        // example, "ExHEAT" gives the four heating types in a freshly seeded table, and "exheat"
        // gives none.
        String selectQuery = "SELECT * FROM " + TABLE_DEVICE_TYPE + " WHERE " + KEY_TYPE_ART + " = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, new String[]{art});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    DeviceType type = new DeviceType(
                            (Long.parseLong(getValueOfColumn(cursor, KEY_TYPE_ID))),
                            getValueOfColumn(cursor, KEY_TYPE_NAME),
                            (Integer.parseInt(getValueOfColumn(cursor, KEY_TYPE_ICON_ID)))
                            ,getValueOfColumn(cursor, KEY_TYPE_ART)
                    );
                    // Adding device to list
                    deviceList.add(type);
                } while (cursor.moveToNext());
            }
            db.close();
        }else{
            return null;
        }
        return deviceList;
    }

    /**
     * Gets the DeviceType by MAC Adress
     * @return the DeviceType of the device
     */
    public DeviceType getDeviceType(String mac) {
        Log.i(TAG, "Getting Device Type of MAC:" + mac);
        DeviceType deviceTyp = null;

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_DEVICE + " INNER JOIN " + TABLE_DEVICE_TYPE + " " +
                "ON " + TABLE_DEVICE + "." + KEY_DEVICE_TYPE_ID + " = " + TABLE_DEVICE_TYPE + "." + KEY_TYPE_ID +
                " WHERE " + TABLE_DEVICE + "." + KEY_DEVICE_MAC_ADDRESS + " = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, new String[]{mac});

            // looping through all rows, the last one wins
            cursor.moveToFirst();
            do {
                deviceTyp = new DeviceType(
                        Long.parseLong(cursor.getString(4)), // TypeID
                        getValueOfColumn(cursor, KEY_TYPE_NAME), // TypeName
                        Integer.parseInt(getValueOfColumn(cursor, KEY_TYPE_ICON_ID)), // TypeIcon
                        getValueOfColumn(cursor, KEY_TYPE_ART) // TypeArt
                );
            } while (cursor.moveToNext());
            db.close();
        } else {
            return null;
        }
        return deviceTyp;
    }

    /**
     * Gets the DeviceType by ID
     * @return the DeviceType with the given ID
     */
    public DeviceType getDeviceType(Long typeId) {
        Log.i(TAG, "Getting DeviceType by ID:" + typeId);
        DeviceType deviceTyp = null;

        // The id is quoted as text, but the INTEGER affinity of the id column makes SQLite compare
        // '3' as the number 3, so the lookup still matches.
        String selectQuery = "SELECT * FROM " + TABLE_DEVICE_TYPE + " WHERE " + KEY_TYPE_ID + " = '" + typeId + "'";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            // looping through all rows, the last one wins
            cursor.moveToFirst();
            do {
                deviceTyp = new DeviceType(
                        Long.parseLong(getValueOfColumn(cursor, KEY_TYPE_ID)), // TypeID
                        getValueOfColumn(cursor, KEY_TYPE_NAME), // TypeName
                        Integer.parseInt(getValueOfColumn(cursor, KEY_TYPE_ICON_ID)), // TypeIcon
                        getValueOfColumn(cursor, KEY_TYPE_ART) // TypeArt
                );
            } while (cursor.moveToNext());
            db.close();
        }
        return deviceTyp;
    }

    /**
     * Matches by display name, so every type row with that name gets the new icon; an unknown name
     * updates nothing.
     */
    public void setDeviceTypeIcon(String name, int iconID) {
        Log.i(TAG, "Update Device Type Icon: " + name);
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_TYPE_ICON_ID, iconID);
            db.update(TABLE_DEVICE_TYPE, cv, KEY_TYPE_NAME + " = ?", new String[] { String.valueOf(name) });
            db.close();
        }
    }

    /**
     * Writes to every device row with this MAC, because the schema does not make MAC unique. No
     * row is created when none matches.
     */
    public void setDeviceFirmware(String version, String mac) {
        Log.i(TAG, "SetDeviceFirmware to DB");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_FW, version);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_MAC_ADDRESS + "= ?", new String[]{mac});
            db.close();
        }
    }

    /**
     * Returns the firmware of the first matching device, or null when no device has this MAC.
     */
    public String getDeviceFirmware(String mac) {
        Log.i(TAG, "GetDeviceFirmware of DB");
        String selectQuery = "SELECT " + KEY_DEVICE_FW + " FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_MAC_ADDRESS + "= ?";
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {

            Cursor cursor = db.rawQuery(selectQuery, new String[]{mac});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String version = cursor.getString(0);
                cursor.close();
                db.close();
                return version;
            }
            cursor.close();
            db.close();
        }
        return null;
    }

    /**
     * Stores the given string in the tempsense column of every device row with the given MAC.
     */
    public void setTempsens(String tempsensMac, String mac) {
        Log.i(TAG, "SetTempsensMAC to DB");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_TEMPSENS, tempsensMac);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_MAC_ADDRESS + "= ?", new String[]{mac});
            db.close();
        }
    }
    /**
     * Falls back to "?" only when no device has this MAC. Otherwise it returns whatever the column
     * holds for the first matching row.
     */
    public String getTempsens(String mac) {
        Log.i(TAG, "GetDeviceMaxTime of DB");
        String selectQuery = "SELECT " + KEY_DEVICE_TEMPSENS + " FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_MAC_ADDRESS + "= ?";
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {

            Cursor cursor = db.rawQuery(selectQuery, new String[]{mac});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getString(0);
            }
            db.close();
        }
        return "?";
    }


    /**
     * Same MAC-keyed update as setTempsens, but on the battery column.
     */
    public void setTempsensBat(String tempsensBat, String mac) {
        Log.i(TAG, "SetTempsensMAC to DB");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_TEMPSENSBAT, tempsensBat);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_MAC_ADDRESS + "= ?", new String[]{mac});
            db.close();
        }
    }
    /**
     * Battery twin of getTempsens, with the same "?" fallback when no device has the MAC.
     */
    public String getTempsensBat(String mac) {
        Log.i(TAG, "GetDeviceMaxTime of DB");
        String selectQuery = "SELECT " + KEY_DEVICE_TEMPSENSBAT + " FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_MAC_ADDRESS + "= ?";
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {

            Cursor cursor = db.rawQuery(selectQuery, new String[]{mac});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getString(0);
            }
            db.close();
        }
        return "?";
    }

    /**
     * The new time and the reset of its update flag to 0 are written in one statement, so
     * getUpdateMaxTime reports false until setUpdatedMaxTime runs.
     */
    public void setDeviceMaxTime(String time, String mac) {
        Log.i(TAG, "SetDeviceMaxTime to DB");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_TIME, time);
            cv.put(KEY_DEVICE_TIME_UPDATE, 0);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_MAC_ADDRESS + "= ?", new String[]{mac});
            db.close();
        }
    }

    /**
     * Returns "12:00" when no device has this MAC.
     */
    public String getDeviceMaxTime(String mac) {
        Log.i(TAG, "GetDeviceMaxTime of DB");
        String selectQuery = "SELECT " + KEY_DEVICE_TIME + " FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_MAC_ADDRESS + "= ?";
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {

            Cursor cursor = db.rawQuery(selectQuery, new String[]{mac});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getString(0);
            }
            db.close();
        }
        return "12:00";
    }


    public void setDeviceModulId(int id, String mac) {
        Log.i(TAG, "SetDeviceModulId to DB");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_MODUL, id);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_MAC_ADDRESS + "= ?", new String[]{mac});
            db.close();
        }
    }

    /**
     * Returns 0 when no device has this MAC, which cannot be told apart from a stored 0.
     */
    public int getDeviceModulId(String mac) {
        Log.i(TAG, "GetDeviceModulId of DB");
        String selectQuery = "SELECT " + KEY_DEVICE_MODUL + " FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_MAC_ADDRESS + "= ?";
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {

            Cursor cursor = db.rawQuery(selectQuery, new String[]{mac});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
            db.close();
        }
        return 0;
    }

    public void setDeviceMaxHeatLevel(int level, String mac) {
        Log.i(TAG, "setDeviceMaxHeatLevel to DB");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_MAXHEAT, level);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_MAC_ADDRESS + "= ?", new String[]{mac});
            db.close();
        }
    }

    /**
     * Returns -1 when no device has this address. The minimum, fixed and config getters below
     * follow the same pattern with their own columns.
     */
    public int getDeviceMaxHeatLevel(String address) {
        Log.i(TAG, "GetDeviceMaxHeatLevel");
        String selectQuery = "SELECT "+KEY_DEVICE_MAXHEAT+" FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_MAC_ADDRESS + "= ?";
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {

            Cursor cursor = db.rawQuery(selectQuery, new String[]{address});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
            db.close();
        }
        return -1;
    }

    public void setDeviceMinHeatLevel(int level, String mac) {
        Log.i(TAG, "setDeviceMinHeatLevel to DB");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_MINHEAT, level);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_MAC_ADDRESS + "= ?", new String[]{mac});
            db.close();
        }
    }

    public int getDeviceMinHeatLevel(String address) {
        Log.i(TAG, "GetDeviceMinHeatLevel");
        String selectQuery = "SELECT "+KEY_DEVICE_MINHEAT+" FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_MAC_ADDRESS + "= ?";
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {

            Cursor cursor = db.rawQuery(selectQuery, new String[]{address});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
            db.close();
        }
        return -1;
    }

    public void setDeviceFixHeatLevel(int level, String mac) {
        Log.i(TAG, "setDeviceFixHeatLevel to DB");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_FIXHEAT, level);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_MAC_ADDRESS + "= ?", new String[]{mac});
            db.close();
        }
    }

    public int getDeviceFixHeatLevel(String address) {
        Log.i(TAG, "GetDeviceFixHeatLevel");
        String selectQuery = "SELECT "+KEY_DEVICE_FIXHEAT+" FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_MAC_ADDRESS + "= ?";
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {

            Cursor cursor = db.rawQuery(selectQuery, new String[]{address});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
            db.close();
        }
        return -1;
    }

    public void setDeviceDaRfConfig(int level, String mac) {
        Log.i(TAG, "setDeviceDaRfConfig to DB");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_DARFCONFIG, level);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_MAC_ADDRESS + "= ?", new String[]{mac});
            db.close();
        }
    }

    public int getDeviceDaRfConfig(String address) {
        Log.i(TAG, "getDeviceDaRfConfig");
        String selectQuery = "SELECT "+KEY_DEVICE_DARFCONFIG+" FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_MAC_ADDRESS + "= ?";
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {

            Cursor cursor = db.rawQuery(selectQuery, new String[]{address});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
            db.close();
        }
        return -1;
    }

    /**
     * Gets a device by its MAC Address
     * @param mac Device MAC Address
     * @return a EldeFenDevice object
     */
    public EldeFenDevice getDevice(String mac) {
        Log.i(TAG, "Getting heater device for mac address \"" + mac + "\"..");
        EldeFenDevice eldefenDevice = null;

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_DEVICE + " INNER JOIN " + TABLE_DEVICE_TYPE + " " +
                "ON " + TABLE_DEVICE + "." + KEY_DEVICE_TYPE_ID + " = " + TABLE_DEVICE_TYPE + "." + KEY_TYPE_ID +
                " WHERE " + KEY_DEVICE_MAC_ADDRESS + "= ?";

        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, new String[]{mac});

            // Returns the first joined row, or null when no device with this MAC has a known type.
            // Column mapping is the same as in getAllDevices, except that the MAC is read by name.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                eldefenDevice = new EldeFenDevice(
                        Long.parseLong(cursor.getString(0)), // Device ID
                        cursor.getString(1), // Device Name
                        getValueOfColumn(cursor, KEY_DEVICE_MAC_ADDRESS), // Device MAC
                        cursor.getString(3), // Device SN
                        Long.parseLong(cursor.getString(4)), // Device TypeID
                        cursor.getString(5), // Device PW
                        cursor.getString(6), // Device FW
                        cursor.getString(7), // Device Time
                        cursor.getInt(8), // Device Modull
                        cursor.getInt(16), // Device Hausautomation
                        cursor.getInt(23), // Device 100%PW
                        cursor.getInt(24), // Device LED on/off
                        cursor.getInt(25)  // Device high temp on/off
                );
                return eldefenDevice;
            }
            db.close();
        }
        return eldefenDevice;
    }

    /**
     * Gets a device by its ID
     * @param id Device ID
     * @return a EldeFenDevice object
     */
    public EldeFenDevice getDevice(long id) {
        Log.i(TAG, "Getting heater device for mac address \"" + id + "\"..");
        EldeFenDevice eldefenDevice = null;

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_DEVICE + " INNER JOIN " + TABLE_DEVICE_TYPE + " " +
                "ON " + TABLE_DEVICE + "." + KEY_DEVICE_TYPE_ID + " = " + TABLE_DEVICE_TYPE + "." + KEY_TYPE_ID +
                " WHERE " + TABLE_DEVICE + "." + KEY_DEVICE_ID + "= '" + id + "'";

        // Same row mapping as getDevice(String). The quoted id matches through the INTEGER column
        // affinity, and the result is null when the id is unknown or its type row is missing.
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                eldefenDevice = new EldeFenDevice(
                        Long.parseLong(cursor.getString(0)), // Device ID
                        cursor.getString(1), // Device Name
                        getValueOfColumn(cursor, KEY_DEVICE_MAC_ADDRESS), // Device MAC
                        cursor.getString(3), // Device SN
                        Long.parseLong(cursor.getString(4)), // Device TypeID
                        cursor.getString(5), // Device PW
                        cursor.getString(6), // Device FW
                        cursor.getString(7), // Device Time
                        cursor.getInt(8), // Device Modull
                        cursor.getInt(16), // Device Hausautomation
                        cursor.getInt(23), // Device 100%PW
                        cursor.getInt(24), // Device LED on/off
                        cursor.getInt(25)  // Device high temp on/off
                );
                return eldefenDevice;
            }
            db.close();
        }
        return eldefenDevice;
    }

    public boolean isDevice(String mac) {
        Log.i(TAG, "Getting heater device for mac address \"" + mac + "\"..");
        // Checks the device table alone, so unlike getDevice it also finds devices whose type is
        // not in the type table.
        String selectQuery = "SELECT *"+" FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_MAC_ADDRESS + "= ?";
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, new String[]{mac});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                getValueOfColumn(cursor, KEY_DEVICE_MAC_ADDRESS);
                return true;
            }
            db.close();
        }
        return false;
    }

    /**
     * Gets a group by its name
     * @param name group name
     * @return a EldeFenGroup object
     */
    public EldeFenGroup getGroup(String name) {
        Log.i(TAG, "Getting eldefen group by name \"" + name + "\"..");
        EldeFenGroup eldefenGroup = null;

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_GROUP + " WHERE " + KEY_GROUP_NAME + "= ?";

        // Group names are UNIQUE, so at most one row matches.
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                eldefenGroup = new EldeFenGroup(
                        Long.parseLong(cursor.getString(0)), // Group ID
                        cursor.getString(1) // Group Name
                );
                return eldefenGroup;
            }
            db.close();
        }
        return eldefenGroup;
    }

    /**
     * Gets a group name by its id
     * @param groupId group id
     * @return the name of the group
     */
    public String getGroup(Long groupId) {
        Log.i(TAG, "Getting eldefen group by ID: \"" + groupId + "\"..");
        String eldefenGroupName = null;

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_GROUP + " WHERE " + KEY_GROUP_ID + "= '" + groupId + "'";

        // Returns only the name, from position 1, or null when no group has this id.
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                eldefenGroupName = cursor.getString(1);
                return eldefenGroupName;
            }
            db.close();
        }
        return eldefenGroupName;
    }

    /**
     * Gets number of devices of a given group
     * @param group Group containing devices
     * @return number of devices that are part of the given group
     */
    public int getCountOfDevicesOfGroup(EldeFenGroup group) {
        Log.i(TAG, "Gettting count of devices of group \"" + group.getName() + "\"..");
        int count = 0;

        // Select All Query
        String selectQuery = "SELECT count(*) FROM " + TABLE_DEVICE + " INNER JOIN " + TABLE_DEVICE_GROUP + " " +
                "ON " + TABLE_DEVICE + "." + KEY_DEVICE_ID + " = " + TABLE_DEVICE_GROUP + "." + KEY_DEVICE_GROUP_DEVICE_ID +
                " WHERE " + TABLE_DEVICE_GROUP + "." + KEY_DEVICE_GROUP_GROUP_ID + " = " + group.getId();

        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
            db.close();
        }
        return count;
    }

    /**
     * Gets the DB id of a given device
     * @param device an EldeFenDevice Object
     * @return Id of a Device
     */
    public long getIdOfDevice(EldeFenDevice device) {
        Log.i(TAG, "Gettting id of Device \"" + device.getMacAddress() + "\"");
        long id = 0;

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_DEVICE + " WHERE " + KEY_DEVICE_MAC_ADDRESS +
                " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, new String[]{device.getMacAddress()});

            // Returns the id of the first device with the object's MAC, or 0 when none matches. A
            // stored id is never 0, because AUTOINCREMENT starts at 1.
            if (cursor.moveToFirst()) {
                id = Long.parseLong(getValueOfColumn(cursor, KEY_DEVICE_ID));
                db.close();
            }
        }
        return id;
    }

    /**
     * Gets number of heater groups
     * @return number of all groups
     */
    public int getCountOfGroups() {
        Log.i(TAG, "Getting count of Groups");
        int count = 0;

        // Select All Query
        String selectQuery = "SELECT count(*) FROM " + TABLE_GROUP;

        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            // count(*) always returns exactly one row, so moveToFirst succeeds even on an empty
            // table and count is 0.
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
            db.close();
        }
        return count;
    }

    // Group

    /**
     * Adds group to TABLE_GROUP
     * @param group the group that gets added
     */
    public void addGroup(EldeFenGroup group) {
        // Only the name is used; the object's id is ignored and SQLite assigns a new one.
        addGroup(group.getName());
    }

    /**
     * Adds group to TABLE_GROUP
     * @param name the group that gets added
     */
    public void addGroup(String name) {
        Log.i(TAG, "Add heater group \"" + name + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues values = new ContentValues();
            values.put(KEY_GROUP_NAME, name);

            // A name already in the table violates the UNIQUE constraint. SQLiteDatabase.insert
            // then returns -1 instead of throwing, so nothing is added.
            db.insert(TABLE_GROUP, null, values);
            db.close();
        }
    }

    /**
     * Deletes group from DB. Deletes all relations.
     * @param group the group that gets deleted
     */
    public void deleteGroup(EldeFenGroup group) {
        Log.i(TAG, "Delete heater group \"" + group.getName() + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            // Delete Group
            db.delete(TABLE_GROUP, KEY_GROUP_ID + " = ?",
                    new String[]{String.valueOf(group.getId())});

            // Delete all device - group relations
            db.delete(TABLE_DEVICE_GROUP, KEY_DEVICE_GROUP_GROUP_ID + " = ?",
                    new String[]{String.valueOf(group.getId())});
            db.close();
        }
    }

    /**
     * Get true if group exists in DB
     * @param name name of group
     */
    public boolean existGroup(String name) {
        Log.i(TAG, "existGroup? " + name );
        String countQuery = "SELECT * FROM " + TABLE_GROUP + " WHERE " + KEY_GROUP_NAME + " = ?" ;
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(name)});
            if (cursor.getCount() > 0) {
                db.close();
                return true;
            } else {
                db.close();
                return false;
            }
        }
        return false;
    }


    /**
     * Deletes device from DB. Deletes all relations.
     * @param device the device that gets deleted
     */
    public void deleteDevice(EldeFenDevice device) {
        Log.i(TAG, "Delete heater device \"" + device.getName() + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            // Delete Device
            db.delete(TABLE_DEVICE, KEY_DEVICE_ID + " = ?",
                    new String[]{String.valueOf(device.getId())});

            // and delete all group relations of this device
            db.delete(TABLE_DEVICE_GROUP, KEY_DEVICE_GROUP_DEVICE_ID + " = ?",
                    new String[]{String.valueOf(device.getId())});
            db.close();
        }

    }

    /**
     * Deletes all group relations for a given device
     * @param device the device
     */
    public void deleteAllDeviceGroupRelationsOfDevice(EldeFenDevice device) {
        Log.i(TAG, "Delete all relations of heater device \"" + device.getName() + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            // delete all group relations of this device
            db.delete(TABLE_DEVICE_GROUP, KEY_DEVICE_GROUP_DEVICE_ID + " = ?",
                    new String[]{String.valueOf(device.getId())});
            db.close();
        }
    }

    /**
     * Updates group from DB.
     * @param group the group that gets updated
     */
    public int updateGroup(EldeFenGroup group) {
        Log.i(TAG, "Update heater group \"" + group.getName() + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues values = new ContentValues();
            values.put(KEY_GROUP_NAME, group.getName());
            // updating row
            return db.update(TABLE_GROUP, values, KEY_GROUP_ID + " = ?",
                    new String[]{String.valueOf(group.getId())});
        }
        return 0;
    }

    /**
     * Updates a device
     * @param device EldeFenDevice object
     */
    public void updateDevice(EldeFenDevice device) {
        Log.i(TAG, "Update heater device \"" + device.getName() + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            // The row is chosen by device.getId(), so a changed MAC is written to the same row.
            // Only identity fields and the four flags are written here; firmware, time, modul,
            // heat levels and temperatures keep their stored values and have their own setters.
            ContentValues values = new ContentValues();
            values.put(KEY_DEVICE_NAME, device.getName());
            values.put(KEY_DEVICE_TYPE_ID, device.getTypeId());
            values.put(KEY_DEVICE_MAC_ADDRESS, device.getMacAddress());
            values.put(KEY_DEVICE_SERIAL_NUMBER, device.getSerialNumber());
            values.put(KEY_DEVICE_PW, device.getPW());
            values.put(KEY_DEVICE_HAUSAUTOMATION, device.getHausautomation());
            values.put(KEY_DEVICE_PWon100percent, device.getPWon100percent());
            values.put(KEY_DEVICE_LED, device.getLED());
            values.put(KEY_DEVICE_HIGHTEMP, device.getHighTemp());

            // updating row
            db.update(TABLE_DEVICE, values, KEY_DEVICE_ID + " = ?",
                    new String[]{String.valueOf(device.getId())});
            db.close();
        }
    }

    public void setPW(long id, String newPW) {
        Log.i(TAG, "Update PW device \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_PW, newPW);
            // The id-based setters and getters from here on build the WHERE clause by
            // concatenating the long id, so the clause holds only digits and possibly a minus
            // sign, and no bound arguments are passed.
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    public String getPW(long id) {
        Log.i(TAG, "Get PW device \"" + id + "\"..");
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            String selectQuery = "SELECT " + KEY_DEVICE_PW + " FROM " + TABLE_DEVICE
                    + " WHERE " + KEY_DEVICE_ID + " = '" + id + "'";
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Stays "" when no device has this id; "?" is returned only when no handle was
            // obtained.
            String pw = "";
            if (cursor.moveToFirst()) {
                pw = getValueOfColumn(cursor, KEY_DEVICE_PW);
            }
            db.close();
            return pw;
        }
        return "?";
    }

    public void setName(long id, String newName) {
        Log.i(TAG, "Update PW device \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_NAME, newName);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    public String getName(long id) {
        Log.i(TAG, "Get PW device \"" + id + "\"..");
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            String selectQuery = "SELECT " + KEY_DEVICE_NAME + " FROM " + TABLE_DEVICE
                    + " WHERE " + KEY_DEVICE_ID + " = '" + id + "'";
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Returns "" for an unknown id, in the same way as getPW.
            String name = "";
            if (cursor.moveToFirst()) {
                name = getValueOfColumn(cursor, KEY_DEVICE_NAME);
            }
            db.close();
            return name;
        }
        return "?";
    }

    public void setMAC(long id, String newMAC) {
        Log.i(TAG, "Update PW device \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_MAC_ADDRESS, newMAC);
            // Changes the MAC through which every MAC-keyed method in this class finds the device.
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    public String getMAC(long id) {
        Log.i(TAG, "Get PW device \"" + id + "\"..");
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            String selectQuery = "SELECT " + KEY_DEVICE_MAC_ADDRESS + " FROM " + TABLE_DEVICE
                    + " WHERE " + KEY_DEVICE_ID + " = '" + id + "'";
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Returns "" for an unknown id, in the same way as getPW.
            String mac = "";
            if (cursor.moveToFirst()) {
                mac = getValueOfColumn(cursor, KEY_DEVICE_MAC_ADDRESS);
            }
            db.close();
            return mac;
        }
        return "?";
    }

    public void setSerialNumber(long id, String serialNumber) {
        Log.i(TAG, "Update serial number device \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_SERIAL_NUMBER, serialNumber);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    public String getSerialNumber(long id) {
        Log.i(TAG, "Get PW device \"" + id + "\"..");
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            String selectQuery = "SELECT " + KEY_DEVICE_SERIAL_NUMBER + " FROM " + TABLE_DEVICE
                    + " WHERE " + KEY_DEVICE_ID + " = '" + id + "'";
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Returns "" for an unknown id, in the same way as getPW.
            String serialNumber = "";
            if (cursor.moveToFirst()) {
                serialNumber = getValueOfColumn(cursor, KEY_DEVICE_SERIAL_NUMBER);
            }
            db.close();
            return serialNumber;
        }
        return "?";
    }

    /**
     * Adds a heater device
     * Updates Device ID Field. Use device.getId to get the ID of the device
     * @param device EldeFenDevice Object
     */
    public long addDevice(EldeFenDevice device) {
        Log.i(TAG, "Add heater device \"" + device.getName() + "\"..");
        int modul = device.getModul_id(); // read first: it may look itself up in the database
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            // Only the columns listed below are written. Heat levels, config, antifreeze, max
            // temperature, automatic status and the sensor fields stay NULL until their setters
            // run.
            ContentValues values = new ContentValues();
            values.put(KEY_DEVICE_NAME, device.getName());
            values.put(KEY_DEVICE_TYPE_ID, device.getTypeId());
            values.put(KEY_DEVICE_MAC_ADDRESS, device.getMacAddress());
            values.put(KEY_DEVICE_SERIAL_NUMBER, device.getSerialNumber());
            values.put(KEY_DEVICE_PW, device.getPW());
            values.put(KEY_DEVICE_FW, device.getFirmwarversion());
            values.put(KEY_DEVICE_TIME, device.getMaxTime());
            values.put(KEY_DEVICE_MODUL, modul);

            values.put(KEY_DEVICE_HAUSAUTOMATION, device.getHausautomation());

            // The four update flags start at 0, the same state a value setter leaves them in.
            values.put(KEY_DEVICE_ANTIFREEZE_UPDATE, 0);
            values.put(KEY_DEVICE_MAXTEMP_UPDATE, 0);
            values.put(KEY_DEVICE_AUTIOMATIC_STATUS_UPDATE, 0);
            values.put(KEY_DEVICE_TIME_UPDATE, 0);

            values.put(KEY_DEVICE_PWon100percent, device.getPWon100percent());
            values.put(KEY_DEVICE_LED, device.getLED());
            values.put(KEY_DEVICE_HIGHTEMP, device.getHighTemp());

            // Inserting Row
            long deviceID = db.insert(TABLE_DEVICE, null, values);
            device.setId(deviceID);
            db.close();
            return deviceID;
        }
        return 0;
    }

    /**
     * Relates a Device with a group (Writes into the device-group table)
     * @param device EldeFenDevice Object
     * @param group EldeFenGroup Object
     */
    public void addDeviceGroupRelation(EldeFenDevice device, EldeFenGroup group){
        addDeviceGroupRelation(device.getId(), group.getId());
    }


    public void addDeviceGroupRelation(String macAddress, String group){
        // Both lookups must succeed. getDevice and getGroup return null for an unknown MAC or
        // group name, and calling getId on that null throws NullPointerException.
        addDeviceGroupRelation(getDevice(macAddress).getId(), getGroup(group).getId());
    }

    public void addDeviceGroupRelation(long deviceID, String group){
        // The group name must exist, for the same reason as in the MAC and name variant above.
        addDeviceGroupRelation(deviceID, getGroup(group).getId());
    }

    public void addDeviceGroupRelation(long deviceID, long groupID){
        Log.i(TAG, "Relate device \"" + deviceID + "\" with Group \"" + groupID + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues values = new ContentValues();
            values.put(KEY_DEVICE_GROUP_DEVICE_ID, deviceID);
            values.put(KEY_DEVICE_GROUP_GROUP_ID, groupID);
            // Inserts a mapping without checking for an existing one, so calling this twice with
            // the same ids stores the pair twice.
            db.insert(TABLE_DEVICE_GROUP, null, values);
            db.close();
        }
    }

    public void updateDeviceGroupRelation(EldeFenDevice device, String group){
        // Moves the device's mappings to the named group. The group must exist, or getGroup
        // returns null and getId throws.
        updateDeviceGroupRelation(device.getId(), getGroup(group).getId());
    }

    public void updateDeviceGroupRelation(long deviceID, long groupID){
        Log.i(TAG, "Update Related device \"" + deviceID + "\" with Group \"" + groupID + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_GROUP_GROUP_ID, groupID);
            // Changes the group of every mapping row of the device, so a device in groups A and B
            // ends up with two rows for the new group. A device with no mapping stays unassigned,
            // because an update never inserts a row.
            db.update(TABLE_DEVICE_GROUP, cv, KEY_DEVICE_GROUP_DEVICE_ID + " = " + deviceID, null);
            db.close();
        }
    }

    public List<AutomaticTimer> getDeviceTimers(long id) {
        Log.i(TAG, "Get Timers for \"" + id + "\"..");
        // Joins each mapping row of the device to its timer row and returns an empty list when
        // there are none. Every column read by name is unique across the two tables; id, which
        // both have, is not read.
        String selectQuery = "SELECT * FROM " + TABLE_DEVICE_TIMER + " INNER JOIN " + TABLE_TIMER + " ON " + TABLE_DEVICE_TIMER + "."
                + KEY_DEVICE_TIMER_TIMER_ID + " = " + TABLE_TIMER + "." + KEY_TIMER_ID + " WHERE " + KEY_DEVICE_TIMER_DEVICE_ID + " = '" + id + "'";

        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            List<AutomaticTimer> automaticTimerList = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The status is stored as an integer, and any value above 0 counts as true, so
                    // both 1 and 2 give true.
                    boolean status = Integer.parseInt(getValueOfColumn(cursor, KEY_TIMER_STATUS)) > 0;
                    // Count, temperature, HH and MM are parsed from text, so each must hold a
                    // value. The version 24 upgrade step turns older NULL minutes into 0 for this
                    // reason.
                    AutomaticTimer automaticTimer = new AutomaticTimer(
                            Long.parseLong(getValueOfColumn(cursor, KEY_DEVICE_TIMER_TIMER_ID)),
                            status,
                            Integer.parseInt(getValueOfColumn(cursor, KEY_DEVICE_TIMER_NUMBER)),
                            Double.parseDouble(getValueOfColumn(cursor, KEY_TIMER_TEMP)),
                            Integer.parseInt(getValueOfColumn(cursor, KEY_TIMER_HH)),
                            Integer.parseInt(getValueOfColumn(cursor, KEY_TIMER_MM)),
                            id
                    );
                    automaticTimerList.add(automaticTimer);
                } while (cursor.moveToNext());
            }
            db.close();
            return automaticTimerList;
        }
        return null;
    }

    public void setDeviceTimers(List<AutomaticTimer> automaticTimerList, long id) {
        Log.i(TAG, "Set Timers for \"" + id + "\"..");
        // Calls setDeviceTimer once per entry, so each timer uses its own handle and the list is
        // not written as one transaction. An empty list writes nothing.
        for(AutomaticTimer automaticTimer : automaticTimerList){
            setDeviceTimer(automaticTimer, id);
        }
    }

    public void setDeviceTimer(AutomaticTimer automaticTimer, long id) {
        ContentValues cv;
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            // Insert-or-update keyed by (device id, timer number). With no mapping row, the method
            // inserts a timer row and then a mapping that points at the new timer id; otherwise it
            // overwrites the linked timer's four values in place. For example, saving number 2 for
            // device 7 twice first creates one timer and one mapping, then updates that timer.
            String selectQuery = "SELECT * FROM " + TABLE_DEVICE_TIMER
                    + " WHERE " + KEY_DEVICE_TIMER_DEVICE_ID + " = '" + id
                    + "' and " + KEY_DEVICE_TIMER_NUMBER + " = '" + automaticTimer.getNumber() + "';";
            cv = new ContentValues();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (!cursor.moveToFirst()) {
                cv.put(KEY_TIMER_STATUS, automaticTimer.getStatus());
                cv.put(KEY_TIMER_TEMP, automaticTimer.getTemperature());
                cv.put(KEY_TIMER_HH, automaticTimer.getHH());
                cv.put(KEY_TIMER_MM, automaticTimer.getMM());
                // The timer row is inserted first because the mapping row stores its generated id.
                long timerId = db.insert(TABLE_TIMER, null, cv);
                cv = new ContentValues();
                cv.put(KEY_DEVICE_TIMER_DEVICE_ID, id);
                cv.put(KEY_DEVICE_TIMER_TIMER_ID, timerId);
                cv.put(KEY_DEVICE_TIMER_NUMBER, automaticTimer.getNumber());
                db.insert(TABLE_DEVICE_TIMER, null, cv);
            } else {
                // Reads the timer_id of the first matching mapping, so when several mappings share
                // the same device and number, only that first timer is updated.
                long tid = getValueOfColumn_long(cursor, KEY_DEVICE_TIMER_TIMER_ID);

                cv = new ContentValues();
                cv.put(KEY_TIMER_STATUS, automaticTimer.getStatus());
                cv.put(KEY_TIMER_TEMP, automaticTimer.getTemperature());
                cv.put(KEY_TIMER_HH, automaticTimer.getHH());
                cv.put(KEY_TIMER_MM, automaticTimer.getMM());
                db.update(TABLE_TIMER, cv, KEY_TIMER_ID + " = " + tid, null);
            }
            cursor.close();
            db.close();
        }
    }

    public boolean getAutomaticStatus(long id) {
        Log.i(TAG, "Get getAutomaticStatus for \"" + id + "\"..");
        String selectQuery = "SELECT " + KEY_DEVICE_AUTIOMATIC_STATUS + " FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_ID + " = '" + id + "'";

        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            Boolean result = false;
            // NULL, which means the value was never written, and 0 both give false; any stored
            // value above 0 gives true.
            if (cursor.moveToFirst() && (getValueOfColumn(cursor, KEY_DEVICE_AUTIOMATIC_STATUS) != null)) {
                result = Integer.parseInt(getValueOfColumn(cursor, KEY_DEVICE_AUTIOMATIC_STATUS)) > 0;
            }
            db.close();
            return result;
        }
        return false;
    }

    public void setAutomaticStatus(long id, boolean status) {
        Log.i(TAG, "Update AutomaticStatus for \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            // ContentValues stores the boolean as 1 or 0, and the update flag is reset to 0 in the
            // same statement.
            cv.put(KEY_DEVICE_AUTIOMATIC_STATUS, status);
            cv.put(KEY_DEVICE_AUTIOMATIC_STATUS_UPDATE, 0);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    public double getAntifreeze(long id) {
        Log.i(TAG, "Get getAntifreeze for \"" + id + "\"..");
        String selectQuery = "SELECT " + KEY_DEVICE_ANTIFREEZE + " FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_ID + " = '" + id + "'";

        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Defaults to 255 when the device row is missing or the column is still NULL, and to 0
            // only when no handle is available. For example, a device just created by addDevice
            // returns 255 until setAntifreeze runs.
            double result = 255;
            if (cursor.moveToFirst()) {
                String value = getValueOfColumn(cursor, KEY_DEVICE_ANTIFREEZE);

                if (value != null) {
                    result = Double.valueOf(value);
                }
            }
            db.close();
            return result;
        }
        return 0;
    }

    public void setAntifreeze(long id, double antifreezeTemp) {
        Log.i(TAG, "Update Antifreeze for \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            // Writing the value also resets the antifreeze update flag to 0, so
            // getUpdateAntifreezeTemp reports false until setUpdatedAntifreezeTemp runs.
            cv.put(KEY_DEVICE_ANTIFREEZE, antifreezeTemp);
            cv.put(KEY_DEVICE_ANTIFREEZE_UPDATE, 0);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    public double getMaxTemp(long id) {
        Log.i(TAG, "Get getMaxTemp for \"" + id + "\"..");
        String selectQuery = "SELECT " + KEY_DEVICE_MAXTEMP + " FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_ID + " = '" + id + "'";

        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Defaults to 30 when the device row is missing or the column is still NULL, so a
            // newly added device reads 30.
            double result = 30;
            if (cursor.moveToFirst()) {
                String value = getValueOfColumn(cursor, KEY_DEVICE_MAXTEMP);

                if (value != null) {
                    result = Double.valueOf(value);
                }
            }
            db.close();
            return result;
        }
        return 0;
    }

    public void setMaxTemp(long id, double maxTemp) {
        Log.i(TAG, "Update setMaxTemp for \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_MAXTEMP, maxTemp);
            cv.put(KEY_DEVICE_MAXTEMP_UPDATE, 0);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    /**
     * Sets only the flag to 1; the stored antifreeze value is not changed, and a later
     * setAntifreeze clears the flag back to 0.
     */
    public void setUpdatedAntifreezeTemp(long id) {
        Log.i(TAG, "Updated Antifreeze for \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_ANTIFREEZE_UPDATE, 1);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    /**
     * This getter and the three getUpdate getters below pass their flag column to getUpdateStatus
     * and add nothing else.
     */
    public boolean getUpdateAntifreezeTemp(long id) {
        return getUpdateStatus(id, KEY_DEVICE_ANTIFREEZE_UPDATE);
    }

    public void setUpdatedMaxTemp(long id) {
        Log.i(TAG, "Updated MaxTemp for \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_MAXTEMP_UPDATE, 1);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    public boolean getUpdateMaxTemp(long id) {
        return getUpdateStatus(id, KEY_DEVICE_MAXTEMP_UPDATE);
    }

    public void setUpdatedAutomaticStatus(long id) {
        Log.i(TAG, "Updated AutomaticStatus for \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_AUTIOMATIC_STATUS_UPDATE, 1);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    public boolean getUpdateAutomaticStatus(long id) {
        return getUpdateStatus(id, KEY_DEVICE_AUTIOMATIC_STATUS_UPDATE);
    }

    public void setUpdatedMaxTime(long id) {
        Log.i(TAG, "Updated MaxTime for \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_TIME_UPDATE, 1);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    public boolean getUpdateMaxTime(long id) {
        return getUpdateStatus(id, KEY_DEVICE_TIME_UPDATE);
    }

    public boolean getUpdateStatus(long id, String type) {
        Log.i(TAG, "getUpdateStatus KEY: "+  type + ", for \"" + id + "\"..");
        // The type argument is placed into the SELECT list as a column name and read back by the
        // same name, so it must be one of the device table's column keys. Only a stored 1 gives
        // true; NULL, 0 or any other number give false.
        String selectQuery = "SELECT " + type + " FROM " + TABLE_DEVICE + " WHERE " + KEY_DEVICE_ID + " = '" + id + "'";
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            boolean result = false;

            if (cursor.moveToFirst()) {
                String data = getValueOfColumn(cursor, type);
                if (data != null && Integer.valueOf(data) == 1) {
                    result = true;
                }
            }
            db.close();
            return result;
        }
        return false;
    }

    public void setHausautomation(long id, boolean status) {
        // Maps true to 1 and false to 0, then uses the int setter.
        int ha = 0;
        if(status)
            ha = 1;
        setHausautomation(id, ha);
    }

    /**
     * Writes the int as given, so values other than 0 and 1 are stored too.
     */
    public void setHausautomation(long id, int status) {
        Log.i(TAG, "Update setHausautomation for \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_HAUSAUTOMATION, status);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    public int getHausautomation(long id) {
        Log.i(TAG, "Get getHausautomation for \"" + id + "\"..");
        String selectQuery = "SELECT " + KEY_DEVICE_HAUSAUTOMATION + " FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_ID + " = '" + id + "'";

        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Returns the stored integer as is, or 0 when the column is NULL or no row matches.
            int result = 0;
            if (cursor.moveToFirst()) {
                String value = getValueOfColumn(cursor, KEY_DEVICE_HAUSAUTOMATION);

                if (value != null) {
                    result = Integer.valueOf(value);
                }
            }
            db.close();
            return result;
        }
        return 0;
    }

    public void setPWon100percent(long id, int status) {
        Log.i(TAG, "Update setPWon100percent for \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_PWon100percent, status);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    public int getPWon100percent(long id) {
        Log.i(TAG, "Get getPWon100percent for \"" + id + "\"..");
        String selectQuery = "SELECT " + KEY_DEVICE_PWon100percent + " FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_ID + " = '" + id + "'";

        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Returns 0 when the device row is missing or the column is NULL.
            int result = 0;
            if (cursor.moveToFirst()) {
                String value = getValueOfColumn(cursor, KEY_DEVICE_PWon100percent);

                if (value != null) {
                    result = Integer.valueOf(value);
                }
            }
            db.close();
            return result;
        }
        return 0;
    }

    public int getPWon100percent(String mac) {
        Log.i(TAG, "Get getPWon100percent for \"" + mac + "\"..");
        // MAC-keyed twin of the id version: the MAC is a bound argument, and the first matching
        // device is used.
        String selectQuery = "SELECT " + KEY_DEVICE_PWon100percent + " FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_MAC_ADDRESS + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, new String[]{mac});
            int result = 0;
            if (cursor.moveToFirst()) {
                String value = getValueOfColumn(cursor, KEY_DEVICE_PWon100percent);

                if (value != null) {
                    result = Integer.valueOf(value);
                }
            }
            db.close();
            return result;
        }
        return 0;
    }

    public void setLED(long id, int status) {
        Log.i(TAG, "Update setLED for \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_LED, status);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    public int getLED(long id) {
        Log.i(TAG, "Get getLED for \"" + id + "\"..");
        String selectQuery = "SELECT " + KEY_DEVICE_LED + " FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_ID + " = '" + id + "'";

        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Devices upgraded through version 25 hold NULL here until setLED runs, and this
            // getter reads that as 0.
            int result = 0;
            if (cursor.moveToFirst()) {
                String value = getValueOfColumn(cursor, KEY_DEVICE_LED);

                if (value != null) {
                    result = Integer.valueOf(value);
                }
            }
            db.close();
            return result;
        }
        return 0;
    }

    public void setHighTemp(long id, int status) {
        Log.i(TAG, "Update setHighTemp for \"" + id + "\"..");
        SQLiteDatabase db = this.getWritableDatabase();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DEVICE_HIGHTEMP, status);
            db.update(TABLE_DEVICE, cv, KEY_DEVICE_ID + " = " + id, null);
            db.close();
        }
    }

    public int getHighTemp(long id) {
        Log.i(TAG, "Get getHighTemp for \"" + id + "\"..");
        String selectQuery = "SELECT " + KEY_DEVICE_HIGHTEMP + " FROM " + TABLE_DEVICE
                + " WHERE " + KEY_DEVICE_ID + " = '" + id + "'";

        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Devices upgraded through version 25 hold NULL here until setHighTemp runs, and this
            // getter reads that as 0.
            int result = 0;
            if (cursor.moveToFirst()) {
                String value = getValueOfColumn(cursor, KEY_DEVICE_HIGHTEMP);

                if (value != null) {
                    result = Integer.valueOf(value);
                }
            }
            db.close();
            return result;
        }
        return 0;
    }
}
