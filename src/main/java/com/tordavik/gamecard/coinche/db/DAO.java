/*
 * Stores the card game's settings and a log of exception texts in a local SQLite database, and
 * reads them back. The database is named "gamecard" and holds two tables: an exception table with
 * a single BLOB column, and a config table that is meant to hold one settings row. Each public
 * method opens the database, does its work inside a transaction where it writes, and closes the
 * database in its finally block, so no connection stays open between calls. Saving the config
 * deletes every existing row before inserting one, and loading the config writes the caller's
 * values when no row exists yet.
 */
package com.tordavik.gamecard.coinche.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.tordavik.gamecard.coinche.object.CoincheConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Every public data method is synchronized on this instance, but getDAO builds a new instance on
 * each call, so calls made through two different DAO objects are not serialized against each
 * other.
 */
public class DAO extends SQLiteOpenHelper {

    private static final String LOG_TAG = "DAO";

    /**
     * When this is raised above the version stored on the device, the helper calls onUpgrade with
     * the old number; onUpgrade handles only old versions up to 5.
     */
    private static final int DATABASE_VERSION = 6;

    private static String DATABASE_NAME = "gamecard";

    private static final String EXCEPTION_TABLE_NAME = "exception_manager";

    /**
     * This is the only column of the exception table, so getExceptionList reads it at cursor index
     * 0.
     */
    private static final String EXCEPTION_CONTENT = "name";

    private static final String CONFIG_TABLE_NAME = "config";

    private static final String CONFIG_LOGIN = "login";

    private static final String CONFIG_UNDER_CUT = "under_cut";

    private static final String CONFIG_DIRECT_CALL = "direct_call";

    private static final String CONFIG_SIMPLE_BELOTE = "simple_belote";

    private static final String CONFIG_ALL_AND_WITHOUT_TRMP = "all_and_without_trump";

    private static final String CONFIG_USE_CHEAT_ANNOUNCE = "use_cheat_announce";

    private static final String CONFIG_BELOTE_COUNT_TO_WIN = "belote_count_to_win";

    private static final String CONFIG_DONE_POINTS_COUNT = "done_points_count";

    private static final String CONFIG_SCORE_TO_WIN = "score_to_win";

    private static final String CONFIG_SAVED_GAME = "saved_game";

    private static final String CONFIG_ANNOUCE_AFTERCOINCHE = "announce_after_coinche";

    private static final String CONFIG_COINCHE_PLAYER_TURN = "coinche_player_turn";

    private static final String CONFIG_OVER_SELF_ANNOUNCE = "over_self_announce";

    private static final String CONFIG_AUTO_GAME_SEARCH = "auto_game_search";

    /**
     * Has no WHERE clause, so it empties the whole exception table.
     */
    private static final String DELETE_ALL_EXCEPTION = "DELETE from " + EXCEPTION_TABLE_NAME;

    /**
     * Removes every config row; saveConfig runs it before each insert so the table keeps at most
     * one row.
     */
    private static final String DELETE_CONFIG = "DELETE from " + CONFIG_TABLE_NAME;

    private static final String EXCEPTION_TABLE_CREATE = "CREATE TABLE " + EXCEPTION_TABLE_NAME + " (" + EXCEPTION_CONTENT + " BLOB );";

    /**
     * The last two columns default to 1, which matches the defaults that onUpgrade adds for a
     * version 5 database.
     */
    private static final String CONFIG_TABLE_CREATE = "CREATE TABLE " + CONFIG_TABLE_NAME + " (" + CONFIG_LOGIN + " VARCHAR(64)" + ", " + CONFIG_UNDER_CUT + " int" + ", " + CONFIG_DIRECT_CALL + " int" + ", " + CONFIG_SIMPLE_BELOTE + " int" + ", "
            + CONFIG_ALL_AND_WITHOUT_TRMP + " int" + ", " + CONFIG_USE_CHEAT_ANNOUNCE + " int" + ", " + CONFIG_BELOTE_COUNT_TO_WIN + " int" + ", " + CONFIG_DONE_POINTS_COUNT + " int" + ", " + CONFIG_SCORE_TO_WIN + " int" + ", " + CONFIG_SAVED_GAME + " BLOB" + ", "
            + CONFIG_ANNOUCE_AFTERCOINCHE + " int" + ", " + CONFIG_COINCHE_PLAYER_TURN + " int" + ", " + CONFIG_OVER_SELF_ANNOUNCE + " int default 1," + CONFIG_AUTO_GAME_SEARCH + " int default 1" + " );";

    /**
     * The fourteen placeholders follow this column order, and the bind indexes 1 to 14 in the
     * private saveConfig must follow the same order.
     */
    private static final String INSERT_CONFIG = "INSERT into " + CONFIG_TABLE_NAME + " (" + CONFIG_LOGIN + ", " + CONFIG_UNDER_CUT + ", " + CONFIG_DIRECT_CALL + ", " + CONFIG_SIMPLE_BELOTE + ", " + CONFIG_ALL_AND_WITHOUT_TRMP + ", "
            + CONFIG_USE_CHEAT_ANNOUNCE + ", " + CONFIG_BELOTE_COUNT_TO_WIN + ", " + CONFIG_DONE_POINTS_COUNT + ", " + CONFIG_SCORE_TO_WIN + ", " + CONFIG_SAVED_GAME + ", " + CONFIG_ANNOUCE_AFTERCOINCHE + ", " + CONFIG_COINCHE_PLAYER_TURN + ", "
            + CONFIG_OVER_SELF_ANNOUNCE + ", " + CONFIG_AUTO_GAME_SEARCH + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String INSERT_EXCEPTION = "INSERT into " + EXCEPTION_TABLE_NAME + " (" + EXCEPTION_CONTENT + ") VALUES (?)";

    /**
     * Passing null uses the default cursor factory.
     */
    public DAO(Context context) {
        // Call the parent constructor (cursor factory inutile)
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Méthode qui va déclencher les commandes sql de création de la base de données
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d(LOG_TAG, "onCreate");
        // Runs only when the database file does not exist yet, and creates both tables empty; the
        // config row appears on the first save or load.
        database.execSQL(EXCEPTION_TABLE_CREATE);
        database.execSQL(CONFIG_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "onUpgrade");
        // A database older than version 5 loses its config table and all stored settings, which
        // are recreated empty; the exception table is left untouched.
        if (oldVersion < 5) {
            Log.d(LOG_TAG, "onUpgrade oldVersion==" + oldVersion);
            database.execSQL("DROP TABLE " + CONFIG_TABLE_NAME);
            database.execSQL(CONFIG_TABLE_CREATE);
        } else if (oldVersion == 5) {
            // Version 5 already has the first ten config columns, so only the four newer ones are
            // added. The existing row gets 1 in the two columns with a default, and NULL in
            // announce_after_coinche and coinche_player_turn.
            database.execSQL("Alter table " + CONFIG_TABLE_NAME + " add " + CONFIG_ANNOUCE_AFTERCOINCHE + " int");
            database.execSQL("Alter table " + CONFIG_TABLE_NAME + " add " + CONFIG_COINCHE_PLAYER_TURN + " int");
            database.execSQL("Alter table " + CONFIG_TABLE_NAME + " add " + CONFIG_OVER_SELF_ANNOUNCE + " int default 1");
            database.execSQL("Alter table " + CONFIG_TABLE_NAME + " add " + CONFIG_AUTO_GAME_SEARCH + " int default 1");
        }
    }

    /**
     * Returns a new helper on every call rather than a shared one.
     */
    public static DAO getDAO(Context context) {
        return new DAO(context);
    }

    /**
     * Appends one exception text and returns true only when the insert produced a row; any failure
     * is logged and turned into false instead of being thrown.
     */
    public synchronized boolean addException(String exception) {
        Log.d(LOG_TAG, "addException()");
        SQLiteDatabase database = null;
        SQLiteStatement statement = null;
        try {
            Log.d(LOG_TAG, "addException() getWritableDatabase");
            database = getWritableDatabase();
            if (database == null) {
                Log.d(LOG_TAG, "addException(): getWritableDatabase=null");
                return false;
            }

            Log.d(LOG_TAG, "addException() beginTransaction");
            database.beginTransaction();
            // The text is bound as a string even though the column is declared BLOB.
            statement = database.compileStatement(DAO.INSERT_EXCEPTION);
            statement.bindString(1, exception);
            long rowId = statement.executeInsert();
            Log.d(LOG_TAG, "addException(): row=" + rowId);
            // executeInsert gives -1 when no row was written; returning before
            // setTransactionSuccessful makes the finally block roll the insert back.
            if (rowId == -1) {
                return false;
            }
            Log.d(LOG_TAG, "addException() end");
            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "addException(): error=" + e);
            return false;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (database != null) {
                // The transaction is ended before close so that it is committed when it was marked
                // successful, and rolled back on every early return or exception.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                database.close();
            }
        }
    }

    /**
     * Returns at most maxCount exception texts starting from the first row, or an empty list when
     * the database cannot be opened or the query fails, so callers never receive null.
     */
    public synchronized List<String> getExceptionList(int maxCount) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = getReadableDatabase();
            if (database == null) {
                Log.d(LOG_TAG, "getExceptionList(): getReadableDatabase=null");
                return new ArrayList<String>();
            }
            // This is the LIMIT clause in "offset, count" form, so maxCount 10 gives "0, 10",
            // meaning up to ten rows from offset zero.
            String maxLimit = "0, " + maxCount;
            // on lance la requête dans un curseur
            cursor = database.query(EXCEPTION_TABLE_NAME,
                    // on sélectionne toutes les colonnes
                    new String[] {},
                    // on sélectionne toutes les lignes
                    "",
                    // Il n'y a pas de condition où cela nous avons pas besoin de rajouter des arguments
                    null,
                    // pas de Group By
                    null,
                    // pas de Having
                    null, null,
                    // on sélectionne au plus maxCount lignes depuis la première position
                    maxLimit);
            Log.d(LOG_TAG, "getExceptionList(): cursor lenght=" + cursor.getCount());
            List<String> listStatus = new ArrayList<String>();
            // moveToFirst is false on an empty table, so the loop is skipped and an empty list is
            // returned.
            if (cursor.moveToFirst()) {
                do {
                    listStatus.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            return listStatus;
        } catch (Exception e) {
            Log.d(LOG_TAG, "getExceptionList(): error=" + e);
            return new ArrayList<String>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Empties the exception table inside a transaction, and returns false if the database cannot
     * be opened or the delete throws.
     */
    public synchronized boolean deleteExceptions() {
        Log.d(LOG_TAG, "deleteExceptions(): getWritableDatabase");
        SQLiteDatabase database = null;
        SQLiteStatement statement = null;
        try {
            database = getWritableDatabase();
            Log.d(LOG_TAG, "deleteExceptions(): getWritableDatabase end");
            if (database == null) {
                return false;
            }

            database.beginTransaction();
            statement = database.compileStatement(DELETE_ALL_EXCEPTION);
            statement.execute();
            database.setTransactionSuccessful();
            Log.d(LOG_TAG, "deleteExceptions() end");
            return true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "deleteExceptions: error=" + e);
            return false;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                database.close();
            }
        }
    }

    /**
     * Opens the transaction, then hands the work to the private overload, which alone decides
     * whether to mark it successful; the finally block then commits or rolls back and closes.
     */
    public synchronized boolean saveConfig(CoincheConfig config) {
        Log.d(LOG_TAG, "setConfig()");
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            if (database == null) {
                Log.d(LOG_TAG, "saveConfig(): getWritableDatabase=null");
                return false;
            }
            database.beginTransaction();
            // The database is still open and in a transaction when the overload returns, because
            // the finally block runs only after this return value is computed.
            return this.saveConfig(config, database);
        } catch (Exception e) {
            Log.d(LOG_TAG, "saveConfig(): error=" + e);
            e.printStackTrace();
            return false;
        } finally {
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                database.close();
            }
        }
    }

    /**
     * The caller must already have begun a transaction on the database given here. Exceptions are
     * not caught, so they reach the caller's handler. Replacing the old row is atomic: if the
     * insert fails, the delete is rolled back too.
     */
    private synchronized boolean saveConfig(CoincheConfig config, SQLiteDatabase database) {
        Log.d(LOG_TAG, "saveConfig()");
        SQLiteStatement statement = null;
        SQLiteStatement deleteStatement = null;
        try {
            deleteStatement = database.compileStatement(DELETE_CONFIG);
            // Clears any previous row first, so the insert below leaves exactly one config row.
            deleteStatement.execute();

            statement = database.compileStatement(DAO.INSERT_CONFIG);
            statement.bindString(1, config.getLogin());
            // Flags are stored as 1 or 0, and loadConfig reads them back with == 1.
            statement.bindLong(2, config.isUnderCut() ? 1 : 0);
            statement.bindLong(3, config.isDirectCall() ? 1 : 0);
            // simple_belote and score_to_win are plain integers and are stored unchanged, unlike
            // the flags around them.
            statement.bindLong(4, config.getSimpleBelote());
            statement.bindLong(5, config.isAllAndWithoutTrump() ? 1 : 0);
            statement.bindLong(6, config.isUseCheatAnnounces() ? 1 : 0);
            statement.bindLong(7, config.isBeloteCountToWin() ? 1 : 0);
            statement.bindLong(8, config.isDonePointsCount() ? 1 : 0);
            statement.bindLong(9, config.getScoreToWin());
            // A null saved game is stored as SQL NULL, because bindString does not accept null.
            if (config.getSavedGame() == null) {
                statement.bindNull(10);
            } else {
                statement.bindString(10, config.getSavedGame());
            }
            statement.bindLong(11, config.isAnnounceAfterCoinche() ? 1 : 0);
            statement.bindLong(12, config.isCoinchePlayerTurn() ? 1 : 0);
            statement.bindLong(13, config.isOverSelfAnnounce() ? 1 : 0);
            statement.bindLong(14, config.isAutoGameSearch() ? 1 : 0);
            long rowId = statement.executeInsert();
            Log.d(LOG_TAG, "saveConfig(): row=" + rowId);
            if (rowId == -1) {
                return false;
            }
            // The delete and the insert are committed only when the insert produced a row.
            database.setTransactionSuccessful();
            return true;
        } finally {
            if (deleteStatement != null) {
                deleteStatement.close();
            }
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Fills the given config from the stored row and returns true. If the table is empty, it
     * stores the config's current values instead, so the next load finds a row. It returns false
     * only when the database cannot be opened or an exception is thrown.
     */
    public synchronized boolean loadConfig(CoincheConfig config) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = getReadableDatabase();
            if (database == null) {
                Log.d(LOG_TAG, "loadConfig(): getReadableDatabase=null");
                return false;
            }
            // The transaction is needed because the empty-table path writes through the private
            // saveConfig, which marks the transaction successful.
            database.beginTransaction();
            // on lance la requête dans un curseur
            cursor = database.query(CONFIG_TABLE_NAME,
                    // on sélectionne toutes les colonnes
                    new String[] {},
                    // on sélectionne toutes les lignes
                    "",
                    // Il n'y a pas de condition où cela nous avons pas besoin de rajouter des arguments
                    null,
                    // pas de Group By
                    null,
                    // pas de Having
                    null,
                    // pas de ORDER BY
                    null);
            Log.d(LOG_TAG, "loadConfig(): cursor lenght=" + cursor.getCount());
            // Only the first row is read; saveConfig keeps at most one row in the table.
            if (cursor.moveToFirst()) {
                // Columns are looked up by name rather than by position, so the order of columns
                // in the table does not matter here.
                config.setLogin(cursor.getString(cursor.getColumnIndex(CONFIG_LOGIN)));
                // Any stored value other than 1 is read as false.
                config.setUnderCut(cursor.getInt(cursor.getColumnIndex(CONFIG_UNDER_CUT)) == 1);
                config.setDirectCall(cursor.getInt(cursor.getColumnIndex(CONFIG_DIRECT_CALL)) == 1);
                config.setSimpleBelote(cursor.getInt(cursor.getColumnIndex(CONFIG_SIMPLE_BELOTE)));
                config.setAllAndWithoutTrump(cursor.getInt(cursor.getColumnIndex(CONFIG_ALL_AND_WITHOUT_TRMP)) == 1);
                config.setUseCheatAnnounces(cursor.getInt(cursor.getColumnIndex(CONFIG_USE_CHEAT_ANNOUNCE)) == 1);
                config.setBeloteCountToWin(cursor.getInt(cursor.getColumnIndex(CONFIG_BELOTE_COUNT_TO_WIN)) == 1);
                config.setDonePointsCount(cursor.getInt(cursor.getColumnIndex(CONFIG_DONE_POINTS_COUNT)) == 1);
                config.setScoreToWin(cursor.getInt(cursor.getColumnIndex(CONFIG_SCORE_TO_WIN)));
                config.setSavedGame(cursor.getString(cursor.getColumnIndex(CONFIG_SAVED_GAME)));
                config.setAnnounceAfterCoinche(cursor.getInt(cursor.getColumnIndex(CONFIG_ANNOUCE_AFTERCOINCHE)) == 1);
                config.setCoinchePlayerTurn(cursor.getInt(cursor.getColumnIndex(CONFIG_COINCHE_PLAYER_TURN)) == 1);
                config.setOverSelfAnnounce(cursor.getInt(cursor.getColumnIndex(CONFIG_OVER_SELF_ANNOUNCE)) == 1);
                config.setAutoGameSearch(cursor.getInt(cursor.getColumnIndex(CONFIG_AUTO_GAME_SEARCH)) == 1);
            } else {
                // The outcome of this save does not change the result: true is still returned
                // below unless an exception is thrown.
                this.saveConfig(config, database);
            }
            return true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "loadConfig(): error=" + e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                // Commits the default row written on the empty-table path. When rows were only
                // read, no write is pending, so ending the transaction changes nothing.
                if (database.inTransaction()) {
                    database.endTransaction();
                }

                database.close();
            }
        }
    }
}
