/*
 * Persists SDK data points in SQLite, with one table per data point class and columns and insert
 * statements derived by reflection from each class's non-transient fields. Writes go through
 * queuePoint into an in-memory batch, which flushIfDue writes in one transaction once more than
 * 180 points are waiting or when a flush is forced. Every query flushes queued points first, so it
 * can see them. Reads rebuild objects from cursor rows, through a builder class when the data
 * point class declares one. The constructor opens the database, which makes onOpen set the
 * database field and the prepared statements, and it schedules a DatabaseCleaner that runs against
 * this store until shutdown; batching, flushing and querying all synchronize on the store
 * instance.
 */
package com.gallevo.sdk.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.AccidentRawGravity;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.DataPointBuilder;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.GPSDerivedFeature;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.RawAccelerometer;
import com.gallevo.sdk.data.RawGravity;
import com.gallevo.sdk.data.SdkLog;
import com.gallevo.sdk.data.SpeedBand;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.utilities.DataTypeMapper;
import com.gallevo.sdk.utilities.Logger;
import com.gallevo.sdk.utilities.ReflectionFieldUtils;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SqliteColumnUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DataPointStore extends SQLiteOpenHelper {

  /**
   * Bumping this runs onUpgrade on existing installs; the last upgrade case, 20, brings a database
   * to this version.
   */
  private static final int DATABASE_VERSION = 21;
  private Context context;
  private String dbName;
  /**
   * Assigned in onOpen and used by the insert and delete paths without calling getWritableDatabase
   * again.
   */
  SQLiteDatabase database;
  /**
   * Handle to the periodic DatabaseCleaner run, kept so that shutdown can cancel it.
   */
  ScheduledFuture<?> cleanupTask;

  /**
   * Ordered pending data points to insert. Data points are batched before flushing. Data
   * points are stored in a synchronized list.
   */
  private List<DataPoint> pendingPoints =
      Collections.synchronizedList(new ArrayList<DataPoint>());

  /**
   * Prepared insert statements per data point class.
   */
  private Map<Class<? extends DataPoint>, SQLiteStatement> statementCache = null;

  /**
   * When false, storeGps still broadcasts but no longer queues GPS points for storage.
   */
  private boolean saveGps = true;

  /**
   * Shared ordering that prepareStatements and insertDataPoints both apply, so bind positions
   * match the column order of the compiled INSERT.
   */
  private static Comparator<Field> compareMemberByName = new FieldNameComparator();

  /**
   * Prepends the fixed package prefix; extractDbName reverses this, but only for 12-character
   * names.
   */
  static String qualifyDbName(String dbName) {
    return "com.gallevo.sdk.db." + dbName;
  }

  /**
   * Returns the part after the prefix, or an empty string when the prefix is missing. For example,
   * the prefix followed by "abcdefghijkl" yields "abcdefghijkl", while the prefix followed by
   * "abc" yields "".
   */
  public static String extractDbName(String qualifiedDbName) {
    String dbNamePrefix = "com.gallevo.sdk.db.";
    String dbName = "";
    if (qualifiedDbName.startsWith(dbNamePrefix)) {
      dbName = qualifiedDbName.substring(dbNamePrefix.length());

      // Only names of exactly 12 characters are accepted.
      if (12 != dbName.length()) {
        dbName = "";
      }
    }
    return dbName;
  }

  /**
   * Orders fields alphabetically by name, so that the reflection order from getNonTransientFields
   * does not affect the statement layout.
   */
  private static final class FieldNameComparator implements Comparator<Field> {

    @Override
    public int compare(Field leftField, Field rightField) {
      return leftField.getName().compareTo(rightField.getName());
    }
  }

  public DataPointStore(Context context,
                        ScheduledExecutorService scheduledExecutorService,
                        String dbName) {
    // The qualified name becomes the SQLite file name, so each distinct dbName gets its own
    // database.
    super(context, qualifyDbName(dbName), null, DATABASE_VERSION);
    this.context = context;
    // getWritableDatabase also triggers onOpen, which sets database and statementCache;
    // insertDataPoints depends on both being set.
    this.dbName = dbName;

    // Invoke on create if necessary to ensure table exists.
    this.getWritableDatabase();

    // Start the cleanup task (delayed 2 minutes, and operates every 24 hours)
    cleanupTask =
        scheduledExecutorService.scheduleWithFixedDelay(new DatabaseCleaner(this), 2, 1440,
            TimeUnit.MINUTES);
  }

  /**
   * cancel(false) lets a cleanup pass that is already running finish before close releases the
   * database.
   */
  public final synchronized void shutdown() {
    this.cleanupTask.cancel(false);
    this.close();
  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    // Each table is created in its own try, so a failure for one class is logged and the remaining
    // tables are still created.
    for (Class<? extends DataPoint> clazz : DataTypeMapper.getDataPointClasses()) {
      try {
        db.execSQL(createTableSql(clazz));
      } catch (Exception e) {
        Logger.debug(Log.getStackTraceString(e));
      }
    }
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    try {
     // The cases deliberately fall through: starting at oldVersion runs that step and every later
     // one. For example, an oldVersion of 17 runs the steps of cases 17, 18, 19 and 20 in order.
     // addColumnIfNotExists keeps re-run column additions harmless.
     switch(oldVersion) {
      case 9:
        SqliteColumnUtils.addColumnIfNotExists(
            db, GPS.class.getSimpleName(), "course", "INTEGER");
      case 10:
        Logger.debug("Upgrading DB from 10 to 11");
        db.execSQL(createTableSql(AccidentMotion.class));
        SqliteColumnUtils.addColumnIfNotExists(
            db, ClientSnapshot.class.getSimpleName(), "accidentMotionMaxSavedTimestamp", "INTEGER");
        SqliteColumnUtils.addColumnIfNotExists(
            db, ClientSnapshot.class.getSimpleName(), "accidentMotionWatermark", "INTEGER");
      case 11:
        SqliteColumnUtils.addColumnIfNotExists(
            db, Driver.class.getSimpleName(), "deviceInfo", "TEXT");
      case 12:
        Logger.debug("Upgrading DB from 12 to 13");
        SqliteColumnUtils.addColumnIfNotExists(
            db, Motion.class.getSimpleName(), "proximity", "INTEGER");
        SqliteColumnUtils.addColumnIfNotExists(
            db, AccidentMotion.class.getSimpleName(), "proximity", "INTEGER");
      case 13:
        Logger.debug("Upgrading DB from 13 to 14");
        db.execSQL(createTableSql(RawAccelerometer.class));
        db.execSQL(createTableSql(AccidentRawAccelerometer.class));
        db.execSQL(createTableSql(RawGravity.class));
        db.execSQL(createTableSql(AccidentRawGravity.class));
        SqliteColumnUtils.addColumnIfNotExists(
            db, ClientSnapshot.class.getSimpleName(), "rawGravityWatermark", "INTEGER");
        SqliteColumnUtils.addColumnIfNotExists(
            db, ClientSnapshot.class.getSimpleName(), "rawGravityMaxSavedTimestamp", "INTEGER");
        SqliteColumnUtils.addColumnIfNotExists(
            db, ClientSnapshot.class.getSimpleName(),
            "accidentRawGravityWatermark", "INTEGER");
        SqliteColumnUtils.addColumnIfNotExists(
            db, ClientSnapshot.class.getSimpleName(),
            "accidentRawGravityMaxSavedTimestamp", "INTEGER");
        SqliteColumnUtils.addColumnIfNotExists(
            db, ClientSnapshot.class.getSimpleName(), "rawAccelerometerWatermark", "INTEGER");
        SqliteColumnUtils.addColumnIfNotExists(
            db, ClientSnapshot.class.getSimpleName(),
            "rawAccelerometerMaxSavedTimestamp", "INTEGER");
        SqliteColumnUtils.addColumnIfNotExists(
            db, ClientSnapshot.class.getSimpleName(),
            "accidentRawAccelerometerWatermark", "INTEGER");
        SqliteColumnUtils.addColumnIfNotExists(
            db, ClientSnapshot.class.getSimpleName(), "accidentRawAccelerometerMaxSavedTimestamp",
            "INTEGER");
      case 14:
        Logger.debug("Upgrading DB from 14 to 15");
        SqliteColumnUtils.addColumnIfNotExists(
            db, Trip.class.getSimpleName(), "tripEndReason", "TEXT");
        SqliteColumnUtils.addColumnIfNotExists(
            db, PartialTrip.class.getSimpleName(), "tripEndReason", "TEXT");
      case 15:
        Logger.debug("Upgrading DB from 15 to 16");
        db.execSQL(createTableSql(SdkLog.class));
        SqliteColumnUtils.addColumnIfNotExists(
            db, ClientSnapshot.class.getSimpleName(), "sdkLogWatermark", "INTEGER");
        SqliteColumnUtils.addColumnIfNotExists(
            db, ClientSnapshot.class.getSimpleName(), "sdkLogMaxSavedTimestamp", "INTEGER");
      case 16:
        Logger.debug("Upgrading DB from 16 to 17");
        SqliteColumnUtils.addColumnIfNotExists(
            db, Trip.class.getSimpleName(), "maxSpeed", "DOUBLE");
        SqliteColumnUtils.addColumnIfNotExists(
            db, PartialTrip.class.getSimpleName(), "maxSpeed", "DOUBLE");
      case 17:
        Logger.debug("Upgrading DB from 17 to 18");
        SqliteColumnUtils.addColumnIfNotExists(
            db, Event.class.getSimpleName(), "severity", "INTEGER");
        SqliteColumnUtils.addColumnIfNotExists(
            db, Event.class.getSimpleName(), "eventDetectorId", "TEXT");
        SqliteColumnUtils.addColumnIfNotExists(
            db, Event.class.getSimpleName(), "latitudeStart", "DOUBLE");
        SqliteColumnUtils.addColumnIfNotExists(
            db, Event.class.getSimpleName(), "longitudeStart", "DOUBLE");
        SqliteColumnUtils.addColumnIfNotExists(
            db, Event.class.getSimpleName(), "latitudeEnd", "DOUBLE");
        SqliteColumnUtils.addColumnIfNotExists(
            db, Event.class.getSimpleName(), "longitudeEnd", "DOUBLE");
        db.execSQL(createTableSql(TripTrail.class));
      case 18:
        Logger.debug("Upgrading DB from 18 to 19");
        SqliteColumnUtils.addColumnIfNotExists(
            db, Motion.class.getSimpleName(), "quaternionX", "DOUBLE");
        SqliteColumnUtils.addColumnIfNotExists(
            db, Motion.class.getSimpleName(), "quaternionY", "DOUBLE");
        SqliteColumnUtils.addColumnIfNotExists(
            db, Motion.class.getSimpleName(), "quaternionZ", "DOUBLE");
        SqliteColumnUtils.addColumnIfNotExists(
            db, Motion.class.getSimpleName(), "quaternionW", "DOUBLE");

        SqliteColumnUtils.addColumnIfNotExists(
            db, AccidentMotion.class.getSimpleName(), "quaternionX", "DOUBLE");
        SqliteColumnUtils.addColumnIfNotExists(
            db, AccidentMotion.class.getSimpleName(), "quaternionY", "DOUBLE");
        SqliteColumnUtils.addColumnIfNotExists(
            db, AccidentMotion.class.getSimpleName(), "quaternionZ", "DOUBLE");
        SqliteColumnUtils.addColumnIfNotExists(
            db, AccidentMotion.class.getSimpleName(), "quaternionW", "DOUBLE");
      case 19:
        Logger.debug("Upgrading DB from 19 to 20");
        SqliteColumnUtils.addColumnIfNotExists(
            db, Trip.class.getSimpleName(), "isValid", "INTEGER");
        SqliteColumnUtils.addColumnIfNotExists(
            db, PartialTrip.class.getSimpleName(), "isValid", "INTEGER");
      case 20:
        // New tables here are created with the current field set of their classes, so they need no
        // column additions.
        db.execSQL(createTableSql(SpeedBand.class));
        db.execSQL(createTableSql(GPSDerivedFeature.class));
        SqliteColumnUtils.addColumnIfNotExists(
            db, ClientSnapshot.class.getSimpleName(), "speedBandWatermark", "INTEGER");
        SqliteColumnUtils.addColumnIfNotExists(
                db, ClientSnapshot.class.getSimpleName(), "speedBandMaxSavedTimestamp", "INTEGER");
        SqliteColumnUtils.addColumnIfNotExists(
                db, TripTrail.class.getSimpleName(), "isSpeedLimitPoint", "INTEGER");
      }
    } catch (Exception e) {
      Logger.debug(Log.getStackTraceString(e));
      // Any failure during an upgrade step discards all stored data: every known table is dropped
      // and onCreate rebuilds the empty schema.
      for (Class<?> clazz : DataTypeMapper.getDataPointClasses()) {
        try {
          db.execSQL("DROP TABLE IF EXISTS " + clazz.getSimpleName());
        } catch (Exception ex) {
          Logger.debug(Log.getStackTraceString(ex));
        }
      }
      onCreate(db);
    }
  }

  @Override
  public final void onOpen(SQLiteDatabase db) {
    Logger.debug("DB is now open for " + dbName);
    // Runs on every open, so the insert and delete paths always use the connection the helper most
    // recently opened.
    this.database = db;
    prepareStatements();
  }

  public final ArrayList<Event> getEvents(long startTimestamp, long endTimestamp) {
    // A limit of -1 means no LIMIT clause, so every event in the inclusive range is returned in
    // ascending timestamp order.
    return getDataPoints(Event.class, startTimestamp, endTimestamp, -1);
  }

  public final ArrayList<GPS> getGpsPoints(long startTimestamp, long endTimestamp) {
    return getDataPoints(GPS.class, startTimestamp, endTimestamp, -1);
  }

  public final ArrayList<Motion> getMotions(long startTimestamp, long endTimestamp) {
    return getDataPoints(Motion.class, startTimestamp, endTimestamp, -1);
  }

  public final ArrayList<Trip> getTrips(long startTimestamp, long endTimestamp, int limit) {
    return getDataPoints(Trip.class, startTimestamp, endTimestamp, limit);
  }

  /**
   * Filtering happens after the limit is applied. With limit 10, where 3 of the 10 returned trips
   * are invalid, the result holds 7 trips, not the next 10 valid ones.
   */
  public final ArrayList<Trip> getValidTrips(long startTimestamp, long endTimestamp, int limit) {
    ArrayList<Trip> trips = getDataPoints(Trip.class, startTimestamp, endTimestamp, limit);
    ArrayList<Trip> validTrips = new ArrayList<Trip>(trips.size());
    for (int i = 0; i < trips.size(); i++) {
      Trip trip = trips.get(i);
      if (trip.isValid) {
        validTrips.add(trip);
      }
    }
    return validTrips;
  }

  /**
   * Snapshots come back in ascending timestamp order up to now, so the last element is the most
   * recent one.
   */
  public final synchronized ClientSnapshot getClientSnapshot() {
    ArrayList<ClientSnapshot> snapshotList =
        getDataPoints(ClientSnapshot.class, 0, (new Date()).getTime(), -1);

    ClientSnapshot snapshot;
    if (snapshotList.size() == 0) {
      // When no snapshot exists yet, a fresh one stamped now is queued and force-flushed, so the
      // next call finds it in the table.
      snapshot = new ClientSnapshot();
      snapshot.timestamp = (new Date()).getTime();
      queuePoint(snapshot);
      flushIfDue(true);
    } else {
      snapshot = snapshotList.get(snapshotList.size() - 1);
    }

    return snapshot;
  }

  public final void storeGps(GPS gps, boolean broadcast) {
    if (this.saveGps) {
      queuePoint(gps);
    }

    // Broadcasting does not depend on saveGps, so listeners still receive points that are not
    // stored.
    if (broadcast) {
      broadcastPoint(gps, "kNotificationNewGPSPoint");
    }
  }

  public final void saveSdkLog(SdkLog log) {
    queuePoint(log);
  }

  public final void saveClientSnapshot(ClientSnapshot snapshot) {
    queuePoint(snapshot);
  }

  public final void saveSpeedBand(SpeedBand band) {
    queuePoint(band);
  }

  public final void saveTrip(Trip trip) {
    queuePoint(trip);
  }

  /**
   * The batch is flushed once its size exceeds 180, which means the 181st queued point triggers
   * the write; force only skips the size test and still does nothing on an empty list.
   */
  public final synchronized void flushIfDue(boolean force) {
    if (!pendingPoints.isEmpty() && (force || pendingPoints.size() > 180)) {
      insertDataPoints(takePendingPoints());
    }
  }

  /**
   * Adding and the size check happen under the same lock, so no other caller can swap the list
   * between them.
   */
  public final synchronized void queuePoint(DataPoint point) {
    pendingPoints.add(point);
    flushIfDue(false);
  }

  /**
   * Replaces the list rather than clearing it, so the insert works on a batch that new queuePoint
   * calls can no longer touch.
   */
  private synchronized List<DataPoint> takePendingPoints() {
    List<DataPoint> prev = pendingPoints;
    pendingPoints = Collections.synchronizedList(new ArrayList<DataPoint>());
    return prev;
  }

  /**
   * The whole batch is written in one transaction. If any point fails, endTransaction rolls back
   * every row of the batch, and those points are not re-queued because they were already taken.
   */
  private synchronized <T extends DataPoint> void insertDataPoints(List<T> points) {
    if (points.size() == 0) {
      return;
    }
    if (!database.isOpen()) {
      new IllegalStateException("DB is not open. Data is dropped.");
      Logger.debug("DB is not open. flushDataPoints drops data.");
    }

    try {
      try {
        SQLiteStatement statement;

        database.beginTransaction();

        for (T point : points) {
          Class<? extends DataPoint> clazz = point.getClass();
          // The lookup uses the point's exact runtime class. A class without a prepared statement
          // gives null here, and the failure lands in the catch below, dropping the batch.
          statement = statementCache.get(clazz);

          // Sorting with the same comparator as prepareStatements makes parameter n correspond to
          // the nth column named in the INSERT.
          Field[] fields = ReflectionFieldUtils.getNonTransientFields(clazz);
          int offset = 0;
          Arrays.sort(fields, compareMemberByName);

          for (Field field : fields) {
            // SQLite bind indexes are 1-based, so the offset is incremented before the first bind.
            offset++;
            field.setAccessible(true);
            Class<?> type = field.getType();
            // The null check comes first, so null Strings and null enums are stored as NULL
            // instead of reaching the casts below.
            if (field.get(point) == null) {
              statement.bindNull(offset);
            } else if (String.class.isAssignableFrom(type)) {
              statement.bindString(offset, (String) field.get(point));
            } else if (type == int.class) {
              statement.bindLong(offset, field.getInt(point));
            } else if (type == long.class) {
              statement.bindLong(offset, field.getLong(point));
            } else if (type == boolean.class) {
              // Booleans are stored as 1 or 0; fillFields reads any non-zero value back as true.
              statement.bindLong(offset, field.getBoolean(point) ? 1 : 0);
            } else if (type == double.class) {
              statement.bindDouble(offset, field.getDouble(point));
            } else if (type == float.class) {
              statement.bindDouble(offset, field.getFloat(point));
            } else if (type.isEnum()) {
              // Enums are stored by constant name, which fillFields resolves again with
              // Enum.valueOf.
              statement.bindString(offset, ((Enum<?>) field.get(point)).name());
            }
          }
          statement.executeInsert();
          // Clearing the bindings keeps values from this point from carrying over to the next
          // point that reuses the same cached statement.
          statement.clearBindings();
        }
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } catch (Exception e) {
      Logger.debug(Log.getStackTraceString(e));

      SdkLogger.log(SdkLog.newSdkLog(SdkLog.LogLevel.ERROR, e.getMessage(),
          this.getClass().getSimpleName(),
          "flushDataPoints"));
    }
  }

  /**
   * The point travels as a Parcelable extra under a fixed key, through LocalBroadcastManager, so
   * only receivers in this process get it.
   */
  public final <T extends DataPoint> void broadcastPoint(T point, String notifName) {
    Bundle pointBundle = new Bundle();
    pointBundle.putParcelable("kKeyNewPoint", point);
    Intent notification = new Intent(notifName).putExtras(pointBundle);
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(notification);
  }

  public final synchronized <T extends DataPoint> ArrayList<T> getDataPoints(
      Class<T> clazz,
      long startTimestamp,
      long endTimestamp,
      int limit) {
    // A convenience form that always sorts by ascending timestamp.
    return queryDataPoints(clazz, startTimestamp, endTimestamp, limit, SortOrder.ASC);
  }

  public final synchronized <T extends DataPoint> ArrayList<T> queryDataPoints(
      Class<T> clazz,
      long startTimestamp,
      long endTimestamp,
      int limit,
      int order) {
    // Flushing first makes points queued but not yet written visible to this query.
    if (!pendingPoints.isEmpty()) {
      flushIfDue(true);
    }
    ArrayList<T> points;
    SQLiteDatabase db = getReadableDatabase();
    if (!db.isOpen()) {
      new IllegalStateException("DB is not open. GetDataPoints fails");
      Logger.debug("DB is not open. GetDataPoints returns.");
      points = new ArrayList<T>();
    } else {
      // BETWEEN is inclusive at both ends. Both bounds are longs, so concatenating them yields
      // plain numeric SQL.
      String whereClause = " timestamp BETWEEN " + startTimestamp + " AND "
          + endTimestamp + " ";
      Cursor cursor;

      String orderClause;
      // Only ASC selects ascending order; DESC and any other value fall through to descending.
      switch(order) {
        case SortOrder.ASC:
          orderClause = " timestamp ASC ";
          break;
        case SortOrder.DESC:
        default:
          orderClause = " timestamp DESC ";
      }

      // A negative limit omits LIMIT. A limit of 0 is passed as "0" and returns no rows.
      if (limit < 0) {
        cursor =
          db.query(clazz.getSimpleName(), null, whereClause, null, null, null, orderClause,
            null);
      } else {
        cursor =
          db.query(clazz.getSimpleName(), null, whereClause, null, null, null, orderClause,
            String.valueOf(limit));
      }
      // The cursor is closed only after readPointsFromCursor returns, because that method catches
      // its own exceptions and always returns.
      points = readPointsFromCursor(clazz, cursor);
      cursor.close();
    }

    return points;
  }

  /**
   * Builds one object per row and returns the list. On any exception it logs and returns the
   * points read so far.
   */
  private <T extends DataPoint> ArrayList<T> readPointsFromCursor(Class<T> clazz, Cursor cursor) {
    ArrayList<T> dataPoints = new ArrayList<T>();
    Class<? extends DataPointBuilder> builderClass = null;

    try {
      Field[] allFields;

      try {
        // Only a static getBuilderClass declared on clazz itself is found here. When it exists,
        // column values are copied into the builder's fields and build() produces the point.
        builderClass =
            (Class<? extends DataPointBuilder>) clazz.getDeclaredMethod("getBuilderClass")
                .invoke(null);
        allFields = ReflectionFieldUtils.getNonTransientFields(builderClass);
      } catch (NoSuchMethodException ex) {
        // Without a builder, the point's own fields are filled directly, which requires a
        // no-argument constructor for newInstance.
        allFields = ReflectionFieldUtils.getNonTransientFields(clazz);
      }

      // On an empty cursor moveToFirst leaves it after the last row, so the loop does not run and
      // an empty list is returned.
      cursor.moveToFirst();

      while (!cursor.isAfterLast()) {
        T dataPoint;
        if (builderClass == null) {
          dataPoint = clazz.newInstance();
          fillFields(cursor, allFields, dataPoint);
        } else {
          DataPointBuilder builder = builderClass.newInstance();
          fillFields(cursor, allFields, builder);
          dataPoint = (T) builder.build();
        }
        dataPoints.add(dataPoint);
        cursor.moveToNext();
      }
    } catch (Exception e) {
      Logger.debug(Log.getStackTraceString(e));

      SdkLogger.log(SdkLog.newSdkLog(SdkLog.LogLevel.ERROR, e.getMessage(),
          this.getClass().getSimpleName(),
          "getDataPointListFromCursor"));
    }
    return dataPoints;
  }

  /**
   * Each field reads the column with the same name, so every field passed in needs a matching
   * column. Types are read the same way insertDataPoints binds them.
   */
  private static void fillFields(Cursor cursor, Field[] allFields, Object target)
      throws IllegalAccessException {
    for (Field dataPointField : allFields) {
      Class<?> fieldType = dataPointField.getType();
      String fieldName = dataPointField.getName();
      if (String.class.isAssignableFrom(fieldType)) {
        dataPointField.set(target,
            cursor.getString(cursor.getColumnIndex(fieldName)));
      } else if (fieldType == int.class) {
        dataPointField.set(target,
            cursor.getInt(cursor.getColumnIndex(fieldName)));
      } else if (fieldType == long.class) {
        dataPointField.set(target,
            cursor.getLong(cursor.getColumnIndex(fieldName)));
      } else if (fieldType == boolean.class) {
        dataPointField.set(target,
          cursor.getInt(cursor.getColumnIndex(fieldName)) != 0);
      } else if (fieldType == double.class) {
        dataPointField.set(target,
            cursor.getDouble(cursor.getColumnIndex(fieldName)));
      } else if (fieldType == float.class) {
          dataPointField.set(target,
              cursor.getFloat(cursor.getColumnIndex(fieldName)));
        } else if (fieldType.isEnum()) {
          // A NULL column, as a null enum field is stored, reads back as null.
          String name = cursor.getString(cursor.getColumnIndex(fieldName));
          Enum<?> value = name == null ? null : Enum.valueOf((Class) dataPointField.getType(), name);
          dataPointField.set(target, value);
        }
    }
  }

  /**
   * Runs repeated passes, each deleting at most about limit rows in its own transaction, until a
   * pass removes nothing. The lock is held per pass, so queueing and queries can run between
   * passes.
   */
  public final void deleteDataPoints(Class<?> clazz, long startTimestamp, long endTimestamp,
      int limit) {
    SQLiteDatabase db = database;

    // Rows are deleted in batches until a pass affects no row.
    while (true) {
      long deletedRows = 0;
      try {
        String tableName = clazz.getSimpleName();
        String timestampColumn = "timestamp";
        synchronized(this) {
          // The subquery has no direction, so it takes the oldest rows first. Rows are matched on
          // timestamp value, so a pass can remove more than limit rows when timestamps repeat.
          String statementTemplate = "DELETE FROM %s WHERE %s IN "
            + "(SELECT %s FROM %s where timestamp between %d AND %d ORDER BY %s %s)";
          String deleteSql = String.format(
              statementTemplate,
              tableName, timestampColumn,
              timestampColumn, tableName, startTimestamp, endTimestamp,
              timestampColumn, (limit >= 0) ? "LIMIT " + limit : "");
          db.beginTransaction();
          try {
            db.execSQL(deleteSql);
            // changes() reports the rows affected by the DELETE just run on this connection, so it
            // is read inside the same transaction.
            Cursor affectedRowCountCursor = db.rawQuery(
                "SELECT changes() AS affected_row_count", null);
            affectedRowCountCursor.moveToFirst();
            deletedRows =
                affectedRowCountCursor.getLong(affectedRowCountCursor.getColumnIndex(
                    "affected_row_count"));
            affectedRowCountCursor.close();
            db.setTransactionSuccessful();
          } finally {
            db.endTransaction();
          }
        }
        Logger.debug("Number of rows deleted from " + clazz.getSimpleName() + ":" + deletedRows);
      } catch (SQLException e) {
        SdkLogger.log(SdkLog.newSdkLog(SdkLog.LogLevel.ERROR, e.getMessage(),
            this.getClass().getSimpleName(),
            "deleteDataPoints"));
        // An SQL error stops the loop instead of retrying the same statement forever.
        break;
      }
      // Zero changed rows is the only normal way out of the loop.
      if (deletedRows <= 0) {
        break;
      }
    }
  }

  /**
   * Columns follow the unsorted reflection order; inserts still line up because the INSERT names
   * its columns explicitly.
   */
  private static String createTableSql(Class<? extends DataPoint> clazz) {
    Field[] fields = ReflectionFieldUtils.getNonTransientFields(clazz);
    StringBuilder createTableSql = new StringBuilder();
    String tableName = clazz.getSimpleName();
    createTableSql.append("CREATE TABLE ").append(tableName).append(" (");
    boolean first = true;
    for (Field field : fields) {
      if (!first) {
        createTableSql.append(", ");
      }
      first = false;
      Class<?> type = field.getType();
      createTableSql.append(field.getName()).append(" ");
      if (String.class.isAssignableFrom(type)) {
        createTableSql.append("TEXT");
      } else if (type == int.class || type == long.class || type == boolean.class) {
        createTableSql.append("INTEGER");
      } else if (type == double.class || type == float.class) {
        createTableSql.append("DOUBLE");
      } else if (type.isEnum()) {
        createTableSql.append("TEXT");
      } else {
        // A field of any other type still gets a column, just without a declared type.
        Logger.debug("Unknown field type found in Class " + clazz.getName());
      }
    }
    createTableSql.append(");");
    return createTableSql.toString();
  }

  private void prepareStatements() {
    // Statements are compiled once, on the first onOpen, and reused for the life of the store.
    if ((statementCache == null)) {
      statementCache = new HashMap<Class<? extends DataPoint>, SQLiteStatement>();
      for (Class<? extends DataPoint> clazz : DataTypeMapper.getDataPointClasses()) {
        Field[] fields = ReflectionFieldUtils.getNonTransientFields(clazz);
        Arrays.sort(fields, compareMemberByName);

        StringBuilder stmtFields = new StringBuilder();
        StringBuilder stmtValues = new StringBuilder();
        String tableName = clazz.getSimpleName();
        stmtFields.append("INSERT INTO ").append(tableName).append("(");
        stmtValues.append(" VALUES (");

        boolean first = true;
        for (Field field : fields) {
          if (!first) {
            stmtFields.append(", ");
            stmtValues.append(", ");
          }
          first = false;
          stmtFields.append(field.getName());
          stmtValues.append("?");
        }
        // For a class Foo with fields timestamp and speed, this builds INSERT INTO Foo(speed,
        // timestamp) VALUES (?, ?); with the columns in sorted order.
        stmtFields.append(")").append(stmtValues).append(");");

        SQLiteStatement statement = database.compileStatement(stmtFields.toString());
        statementCache.put(clazz, statement);
      }
    }
  }

  /**
   * Points already queued stay queued; only later storeGps calls are affected.
   */
  public final void setSaveGps(boolean saveGps) {
    Logger.debug("Setting saveGps: " + saveGps);
    this.saveGps = saveGps;
  }

  /**
   * Integer constants for the order argument of queryDataPoints.
   */
  public static final class SortOrder {
    public static final int ASC = 1;
    public static final int DESC = 2;

    private static final int[] ORDERS = new int[] {
        ASC,
        DESC
    };

    protected SortOrder() {
    }
  }
}
