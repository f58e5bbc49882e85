/*
 * Builds and migrates the app's local SQLite schema through Android's SQLiteOpenHelper. A fresh
 * install takes the same path as an existing one: onCreate calls onUpgrade with 1 as the old
 * version, so every step runs in order. onUpgrade is a long chain of separate if blocks, each
 * guarded by oldVersion < N and holding the schema change for version N. Because they are not
 * else-if, a device several versions behind runs every block above its stored version in ascending
 * order, so later ALTERs find the tables that earlier blocks created. Some steps catch and log
 * their exceptions, and others let them propagate.
 */
package app.database;

import app2.ModuleManager;
import ais.log.Logger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The framework calls onCreate when the database file does not exist yet and onUpgrade when its
 * stored user version is lower than DATABASE_VERSION. Both end in the same migration chain below.
 */
class DatabaseHelper extends SQLiteOpenHelper
  {
    /**
     * File name the helper opens in the app's database directory. A different name opens a
     * different, empty database, which is then built from scratch through onCreate.
     */
    private static final String DATABASE_NAME = "AMSMobile.db";
    /**
     * Must equal the highest N used in an oldVersion < N guard in onUpgrade. The framework only
     * calls onUpgrade when the stored version is below this number, so a block guarded by a higher
     * value would run on fresh installs but never on devices already at this version. After a
     * successful upgrade this value is stored; for example, a device at 147 moves to 149 after
     * running only the blocks for 148 and 149.
     */
    private static final int DATABASE_VERSION = 149;

   public DatabaseHelper(Context context)
    {
        // A null cursor factory makes the database use the default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {  
        // Passing 1 as the old version satisfies every oldVersion < N guard, since the smallest N
        // is 2. A new database is therefore built by replaying all steps, from the first table to
        // the latest column, so the final shape of each table is only visible as the sum of all
        // blocks and not in one CREATE statement.
        onUpgrade(db, 1, DATABASE_VERSION);
    }

    /**
     * newVersion is only logged; every guard compares oldVersion alone, so any block above the
     * stored version runs. SQLiteOpenHelper runs this method inside a transaction. An exception
     * that escapes from a step without its own try/catch rolls back the whole upgrade and leaves
     * the stored version unchanged, so the next open retries from the same oldVersion. A step
     * whose exception is caught is only logged, and the version still advances past it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {	
    	// One logger serves the whole chain; the catch blocks below write the caught exception
    	// text through it instead of rethrowing.
    	Logger logger = ModuleManager.getInstance().createLogger("DataLayer::");
    	logger.logInfo("onUpgrade Datebae from " + String.valueOf(oldVersion) + " to " + String.valueOf(newVersion));
    	logger.logInfo("OnCreate Datebae");
    	// Versions with no block, such as 7 to 14, 16, or 39 and 40, simply add nothing. A device
    	// stored at such a version starts with the next higher block; for example, stored version
    	// 16 skips every block up to the one for 15 and begins with the block for 17.
    	if(oldVersion < 2)
    	{
    		// nachrichten ******************************************************************** added in 2
    		try
    		{
    			// If this CREATE fails, for instance because the table already exists, the
    			// exception is only logged and the chain continues. The later ALTERs on
    			// Nachrichten then run against whatever table is present.
    			db.execSQL("CREATE TABLE Nachrichten (ID INTEGER PRIMARY KEY AUTOINCREMENT, viewed integer, svText TEXT, svDatum TEXT, nachrichtenid TEXT)");
    		}
    		catch (Exception ex)
    		{
    			logger.logInfo(ex.toString());
    		}
    		
    	}
    	
    	if(oldVersion < 3)
    	{
    		// job ******************************************************************** added in 3
    		logger.logInfo("Update Datebae");
    		// The job table is built by string concatenation, and each fragment must end with a
    		// separator except the last, which closes the column list. Many later steps add
    		// columns to job, so its full column set spans this statement and every later ALTER on
    		// job.
    		String anfang = "CREATE TABLE job (ID INTEGER PRIMARY KEY AUTOINCREMENT, viewed integer, typ integer, status integer, ANR TEXT, ";
    		anfang = anfang + "AName TEXT, AStrasse TEXT, APLZ TEXT, AOrt TEXT, AKontakt TEXT, ATelefon TEXT, ";
    		anfang = anfang + "EName TEXT, EStrasse TEXT, EPLZ TEXT, EOrt TEXT, EKontakt TEXT, ETelefon TEXT, ";
    		anfang = anfang + "Elat integer, Elng integer, Alat integer, alng integer, ";
    		anfang = anfang + "AbholZeit TEXT, AbholDatum TEXT, LieferDatum TEXT, LieferZeit TEXT, Weiterleitung TEXT, StornoText TEXT, ";
    		anfang = anfang + "MessageNummer TEXT, hasHinweistexte integer, Merkmal1 TEXT, Merkmal2 TEXT)";
    		db.execSQL(anfang);
    		
    	}
    	if(oldVersion < 4)
    	{
			// Sendungen
			String anfang = "CREATE TABLE Sendungen (ID INTEGER PRIMARY KEY AUTOINCREMENT, ";
			// These fragments end with a comma but no space; SQLite needs no whitespace after the
			// comma, so the joined statement still parses.
			anfang = anfang + "SendungsId integer,";
			anfang = anfang + "nAnz integer, ";
			anfang = anfang + "MessageNummer TEXT,";
			anfang = anfang + "Verpackung TEXT,";
			anfang = anfang + "svText TEXT,";
			anfang = anfang + "nGewicht TEXT,";
			anfang = anfang + "nSTP integer,";
			anfang = anfang + "Hinweis TEXT, LM int)";
			db.execSQL(anfang);
    	}
    	
    	
    	if(oldVersion < 5)
    	{
			String anfangh = "CREATE TABLE Hinweistexte (ID INTEGER PRIMARY KEY AUTOINCREMENT, svText TEXT, MessageNummer TEXT)";
			db.execSQL(anfangh);
    	}

		if(oldVersion < 6)
		{
			// Not caught, unlike the CREATE for the same table above: if this ALTER fails, the
			// exception leaves onUpgrade and the upgrade is rolled back.
			db.execSQL("Alter Table Nachrichten add received integer");
		}
        if(oldVersion < 15)
        {
            // Dropping first lets the CREATE succeed whether or not an older LKWStatus exists, but
            // any rows in it are lost for devices coming from below 15. The steps for 32, 44, 92,
            // 99 and 141 to 145 later add columns to this table.
            db.execSQL("DROP TABLE IF EXISTS LKWStatus");
            String qry = "CREATE TABLE LKWStatus (ID INTEGER PRIMARY KEY, svText TEXT, statusgesetzt integer, datum TEXT)";
        db.execSQL(qry);
        }

        if(oldVersion < 17)
        {
            // Statis is dropped and rebuilt twice in the chain, here and at 71. On a fresh install
            // it is created here, gains pos at 31 and typ at 35, and is then dropped at 71 and
            // recreated with pos and typ already in its column list. Those two ALTERs therefore
            // only matter between the two rebuilds.
            db.execSQL("DROP TABLE IF EXISTS Statis");
            String qry = "CREATE TABLE Statis (ID INTEGER PRIMARY KEY, svText TEXT, SBNeeded int, SignatureNeeded int)";
        db.execSQL(qry);
        }

        if(oldVersion < 18)
        {
            // Driver is keyed by a text DriverID, so inserting a second row with the same id fails
            // on the primary key unless the insert uses a conflict clause.
            String qry = "CREATE TABLE Driver (DriverID TEXT PRIMARY KEY, Name TEXT)";
            db.execSQL(qry);
        }
        if(oldVersion < 20)
        {
            // From here on, many ALTERs are wrapped in try/catch. A failing ALTER, for example one
            // on a column that already exists, then only produces a log entry instead of aborting
            // the upgrade.
            try
            {
                db.execSQL("Alter Table job add hasSchadensfoto integer");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }

        if(oldVersion < 21)
        {
            try
            {
                db.execSQL("alter table job add Abhol_von TEXT");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 22)
        {
            try
            {
                // The three ALTERs share one try block. If the first fails, the other two are
                // skipped while the version still advances, so pos2 and Nachnahmebetrag would then
                // be absent.
                db.execSQL("alter table job add pos integer");
                db.execSQL("alter table job add pos2 integer");
                db.execSQL("alter table job add Nachnahmebetrag TEXT");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 23)
        {
            try
            {
                db.execSQL("alter table job add Zustell_Von TEXT");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 24)
        {
            try
            {
                // ALTER TABLE ADD COLUMN with a default makes existing rows read 0 for event
                // without rewriting them.
                db.execSQL("alter table Nachrichten add event int default 0");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }

        if(oldVersion < 27)
        {
            try
            {
                db.execSQL("alter table job add CRCSendung TEXT");
                db.execSQL("alter table job add CRCHinweistext TEXT");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }

        if(oldVersion < 28)
        {
            try
            {
                // SQLite gives a column declared as bit NUMERIC affinity, because the name matches
                // none of its integer, text, blob or real type-name rules. The following UPDATE
                // writes 0 into every row already present.
                db.execSQL("alter table job add abgeholt bit default 0");
                db.execSQL("update job set abgeholt = 0");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 29)
        {
            // icl Verpackungen als Element
            try
            {
                // verpackungen has no key, so its rows are told apart only by content. The two
                // seed rows are inserted once, when a device passes version 29, and a fresh
                // install gets them too because it replays this step.
                db.execSQL("create table verpackungen (vpkurzname TEXT, vpname TEXT)");
                db.execSQL("insert into verpackungen (vpkurzname, vpname) values ('FP','Flachpalette')");
                db.execSQL("insert into verpackungen (vpkurzname, vpname) values ('GP','Gitterbox')");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 30)
        {
            try
            {
                // Table names are case-insensitive in SQLite, so sendungen here is the Sendungen
                // table from version 4. The same holds for statis, LkwStatus, driver, hinweistexte
                // and Colli in later steps.
                db.execSQL("alter table sendungen add abgearbeitet bit default 0");
                db.execSQL("update sendungen set abgearbeitet = 0");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 31)
        {
            // icl Position als Element
            try
            {
                db.execSQL("alter table Statis add pos int");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 32)
        {
            // icl Position als Element
            try
            {
                db.execSQL("alter table LKWStatus add pos int");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 33)
        {
            try
            {
                db.execSQL("alter table job add AGN text");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 34)
        {
            // icl stornogründe liste
            try
            {
                db.execSQL("create table Stornogrund (svText TEXT)");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 35)
        {
            // icl Typ bei statis
            try
            {
                db.execSQL("alter table statis add typ int");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 36)
        {

            try
            {
                // Here ID has the declared type "integer identity". Only a column declared exactly
                // INTEGER PRIMARY KEY becomes the rowid alias, so this ID gets no automatic value.
                // nvarchar(n) columns get TEXT affinity, and SQLite does not enforce their length.
                db.execSQL("CREATE TABLE Lademittel (ID integer identity primary key, MessageNummer  nvarchar(10), LademittelID  nvarchar(30), LademittelTyp nvarchar(30), LademittelStatus  integer, StatusDatum nvarchar(20), Bemerkung nvarchar(255), MengeSoll  integer, MengeIst  integer, Revision  integer, IsOrigin  integer, Typ integer)");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 37)
        {

            try
            {
                db.execSQL("alter table driver add Fahrerkarteid text");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 38)
        {
            // DB schon vom Vorversuch da, identity kill machen
            try
            {
                // DROP TABLE has no IF EXISTS. If Lademittel is missing, the DROP throws, the
                // CREATE after it in the same try is skipped, and only the exception is logged. On
                // success the table is rebuilt with ID as INTEGER PRIMARY KEY AUTOINCREMENT, so
                // new rows get increasing ids.
                db.execSQL("DROP TABLE Lademittel");
                db.execSQL("CREATE TABLE Lademittel (ID INTEGER PRIMARY KEY AUTOINCREMENT, MessageNummer  nvarchar(10), LademittelID  nvarchar(30), LademittelTyp nvarchar(30), LademittelStatus  integer, StatusDatum nvarchar(20), Bemerkung nvarchar(255), MengeSoll  integer, MengeIst  integer, Revision  integer, IsOrigin  integer, Typ integer)");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }

        if(oldVersion < 41)
        {

            try
            {
                // LademittelTypen has no primary key, so duplicate ID values are accepted. Steps
                // 84, 96 and 149 add columns to it later.
                db.execSQL("CREATE TABLE LademittelTypen (ID nvarchar(30), Name nvarchar(30))");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 42)
        {

            try
            {
                db.execSQL("CREATE TABLE SendungsInhalt (ID INTEGER PRIMARY KEY AUTOINCREMENT, Name nvarchar(30))");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 43)
        {
            try
            {
                db.execSQL("alter TABLE job add statemachineStatusId integer");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 44)
        {
            try
            {
                db.execSQL("alter table LKWStatus add needStatusText bit default 0");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 45)
        {
            try
            {
                // All four statements share one try block, so a failure in one skips the
                // statements after it while the version still advances.
                db.execSQL("CREATE TABLE Eigenschaften (ID text, Name text)");
                db.execSQL("alter table job add AGN_ST text");
                db.execSQL("alter table job add AGN_LK text");
                db.execSQL("alter table job add AGN_CIT text");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 46)
        {
            // GGVS
            try
            {
                db.execSQL("alter table job add GGVS bit default 0");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
		if(oldVersion < 47)
		{
			// Not caught, unlike most ALTERs since version 20; if the sender column cannot be
			// added, the upgrade is rolled back.
			db.execSQL("Alter Table Nachrichten add sender text");
		}
        if(oldVersion < 48)
        {
            String qry = "CREATE TABLE wbtypen (ID INTEGER PRIMARY KEY, svText nvarchar(30))";
            db.execSQL(qry);
        }

        if(oldVersion < 49)
        {
            // name is declared without a type, which SQLite accepts. Such a column has BLOB
            // affinity and stores values as given.
            String qry = "CREATE TABLE personen (ID INTEGER PRIMARY KEY, name)";
            db.execSQL(qry);
        }
        if(oldVersion < 50)
        {
            String qry = "CREATE TABLE stammdaten (ID INTEGER PRIMARY KEY AUTOINCREMENT, statusid int, svText nvarchar(200), language nvarchar(5))";
            db.execSQL(qry);
        }
        if(oldVersion < 51)
        {
            // Five ALTERs run in sequence without try. If any one fails, the exception leaves
            // onUpgrade and every change made since the upgrade began is rolled back.
            String qry = "Alter Table stammdaten add ZwangQuittungsgeber INTEGER";
            db.execSQL(qry);
            qry = "Alter Table stammdaten add ZwangQuittung INTEGER";
            db.execSQL(qry);
            qry = "Alter Table stammdaten add ZwangStatuszusatztext INTEGER";
            db.execSQL(qry);
            qry = "Alter Table stammdaten add ZwangFoto INTEGER";
            db.execSQL(qry);
            qry = "Alter Table stammdaten add typ INTEGER";
            db.execSQL(qry);
        }
        if(oldVersion < 53)
        {
            db.execSQL("Alter Table job add a_vorstatus varchar(255)");
            db.execSQL("Alter Table job add e_vorstatus varchar(255)");
        }
        if(oldVersion < 55)
        {
            db.execSQL("Alter Table job add a_workflow varchar(255)");
            db.execSQL("Alter Table job add e_workflow varchar(255)");
        }
        if(oldVersion < 56)
        {
            db.execSQL("CREATE TABLE allowedtelnr (ID INTEGER PRIMARY KEY AUTOINCREMENT, tel varchar(30))");
        }
        if(oldVersion < 57)
        {
            db.execSQL("Alter Table job add gruppierung varchar(80)");
        }
        if(oldVersion < 58)
        {
            db.execSQL("Alter Table job add quittungsfotopflicht bit default 0");
        }
        if(oldVersion < 59)
        {
            db.execSQL("Alter Table job add fotopflicht bit default 0");
            db.execSQL("Alter Table job add fotostatus INTEGER");
            db.execSQL("Alter Table job add auftragsrechte varchar(200)");
        }
        if(oldVersion < 60)
        {
            // Plain CREATE INDEX without IF NOT EXISTS; it indexes Sendungen by MessageNummer for
            // lookups on that column.
            db.execSQL("Create index IX_Sendungen_msno on Sendungen (MessageNummer)");
        }
        if(oldVersion < 61)
        {
            db.execSQL("Alter Table job add a_alHinweistext varchar(255)");
            db.execSQL("Alter Table job add e_alHinweistext varchar(255)");
        }
        if(oldVersion < 62)
        {
            db.execSQL("CREATE TABLE carriers (ID INTEGER PRIMARY KEY, kennzeichen varchar(30))");
        }
        if(oldVersion < 63)
        {
            db.execSQL("Alter Table job add entladebeginn varchar(20)");
        }
        if(oldVersion < 64)
        {
            db.execSQL("Alter Table job add entladebeginnMSG varchar(120)");
        }

        if(oldVersion < 65)
        {
            // Positionen. Folgeposition (Liste)
            String anfang = "CREATE TABLE AuftragsPositionen (ID INTEGER PRIMARY KEY AUTOINCREMENT, ";
            anfang = anfang + "MessageNummer TEXT,";
            anfang = anfang + "pos integer,";
            anfang = anfang + "adressstyp integer,";
            anfang = anfang + "lat integer,";
            anfang = anfang + "lng integer,";
            anfang = anfang + "posname TEXT)";
            db.execSQL(anfang);
        }
        if(oldVersion < 66)
        {
            db.execSQL("CREATE TABLE Wechselbruecken (barcode varchar(20) PRIMARY KEY)");
        }
        if(oldVersion < 67)
        {
            db.execSQL("Alter Table job add ErfassungMobile TEXT");
        }
        if(oldVersion < 68)
        {

            db.execSQL("CREATE TABLE Weiterleitungsfahrzeuge (ID INTEGER PRIMARY KEY AUTOINCREMENT, kennzeichen varchar(30), mcid INTEGER)");
        }

        if(oldVersion < 69)
        {

            // colli gains further columns at 70, 72, 75, 101, 103, 111, 115, 121 and 136.
            db.execSQL("CREATE TABLE colli (ID INTEGER PRIMARY KEY AUTOINCREMENT, colloid INTEGER, sendungsid INTEGER,  Barcode varchar(80), statusid integer)");
        }

        if(oldVersion < 70)
        {

            db.execSQL("alter TABLE colli add statusdatum Text");
        }

        if(oldVersion < 71)
        {

            db.execSQL("DROP TABLE IF EXISTS Statis");
            // The composite key (ID, typ) lets the same status ID appear once per typ. For
            // example, ID 5 may exist with typ 1 and with typ 2, but not twice with typ 1.
            // Existing rows are discarded by the DROP above.
            String qry = "CREATE TABLE Statis (ID INTEGER, svText TEXT, SBNeeded int, SignatureNeeded int,  pos int, typ int, PRIMARY KEY(ID, typ))";
            db.execSQL(qry);
        }

        if(oldVersion < 72)
        {

            db.execSQL("alter TABLE colli add Colloname Text");
        }

        if(oldVersion < 73)
        {

            // Added to the Statis table rebuilt at 71, so every device has it whether it came
            // through a fresh install or through upgrades.
            db.execSQL("alter table Statis add ZTneeded int");
        }

        if(oldVersion < 74)
        {

            db.execSQL("alter table job add WFZusatz Text");
        }

        if(oldVersion < 75)
        {

            db.execSQL("alter TABLE colli add bilder int default 0");
            // Writes 0 into the rows that already existed before the column was added.
            db.execSQL("update colli set bilder = 0");
        }

        if(oldVersion < 76)
        {

            db.execSQL("alter table job add fotostosend Text");
        }

        if(oldVersion < 77)
        {

            db.execSQL("alter table job add VAZ Text");
            db.execSQL("alter table job add VAZ2 Text");
        }

        if(oldVersion < 78)
        {

            db.execSQL("alter table Stornogrund add Id int");
        }

        if(oldVersion < 79)
        {

            db.execSQL("alter TABLE SendungsInhalt add vid TEXT");
        }

        if(oldVersion < 80)
        {

            db.execSQL("alter TABLE job add KmStart int");
            db.execSQL("alter TABLE job add KmEnde int");
        }

        if(oldVersion < 81)
        {

            // lng holds one txt per pair of id and ln, which the composite primary key enforces.
            db.execSQL("create table lng (id varchar(20), ln varchar(8), txt varchar(50), PRIMARY KEY(id, ln))");
        }

        if(oldVersion < 82)
        {

            // One row per pair of msgno and statusid; an insert repeating a pair fails on the key
            // unless a conflict clause is used.
            db.execSQL("create table Job2SubState (msgno varchar(20), statusid INTEGER, date varchar(20), PRIMARY KEY(msgno, statusid))");
        }

        if(oldVersion < 83)
        {

            db.execSQL("alter TABLE job add Annehmtext Text");
            db.execSQL("alter TABLE statis add Event Text");
        }

        if(oldVersion < 84)
        {

            db.execSQL("alter TABLE LademittelTypen add Barcode Text");
        }

        if(oldVersion < 85)
        {

            db.execSQL("alter TABLE Sendungen add nAnz2 int");
            db.execSQL("alter TABLE statis add Statustyp int");
        }

        if(oldVersion < 86)
        {

            db.execSQL("alter TABLE Sendungen add ATNR Text");
            db.execSQL("alter TABLE Sendungen add MASS Text");
            db.execSQL("alter TABLE Sendungen add FRMA Text");
        }

        if(oldVersion < 87)
        {

            db.execSQL("alter TABLE job add RID Text");
        }

        if(oldVersion < 88)
        {

            db.execSQL("alter TABLE Sendungen add Statusid int");
        }

        if(oldVersion < 89)
        {

            db.execSQL("alter TABLE hinweistexte add HinweistextTypId int");
        }

        if(oldVersion < 90)
        {

            db.execSQL("alter TABLE job add SourceTypId int");
        }
        if(oldVersion < 91)
        {

            db.execSQL("alter TABLE job add VAZYellow Text");
            db.execSQL("alter TABLE job add VAZYellow2 Text");
            db.execSQL("alter TABLE job add VAZRed Text");
            db.execSQL("alter TABLE job add VAZRed2 Text");
        }

        if(oldVersion < 92)
        {

            // canevents has no primary key. The same step adds typ to LKWStatus with default 0, so
            // existing status rows read typ 0.
            db.execSQL("create table canevents (id INTEGER, typ INTEGER, duration INTEGER, start INTEGER, zusatz Text, ende INTEGER )");
            db.execSQL("alter Table LkwStatus add typ INTEGER default 0");
        }
        if(oldVersion < 93)
        {
            try
            {
				// The six job ALTERs share one try block, so a failure skips the rest of them.
				db.execSQL("alter TABLE job add a_zf_von Text");
				db.execSQL("alter TABLE job add a_zf_bis Text");
				db.execSQL("alter TABLE job add a_zf_bemerk Text");
				db.execSQL("alter TABLE job add e_zf_von Text");
				db.execSQL("alter TABLE job add e_zf_bis Text");
				db.execSQL("alter TABLE job add e_zf_bemerk Text");
			}
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
			try
			{
				// This ALTER sits in its own try block, so statusid is still added to canevents
				// even when one of the job ALTERs above failed.
				db.execSQL("alter TABLE canevents add statusid int");
			}
			catch (Exception ex)
			{
				logger.logInfo(ex.toString());
			}
        }
		if(oldVersion < 94)
		{

			db.execSQL("alter TABLE driver add LegalVersion int default 0");
			// The UPDATE writes 0 into every driver row already present.
			db.execSQL("update driver set LegalVersion = 0");
			// pause is added with no declared type, so it has BLOB affinity.
			db.execSQL("alter table job add pause");

		}
		if(oldVersion < 95)
		{

			db.execSQL("alter TABLE Wechselbruecken add Position Text ");
		}
		if(oldVersion < 96)
		{

			db.execSQL("alter TABLE LademittelTypen add mode int default 0");
		}
		if(oldVersion < 97)
		{

			db.execSQL("alter table job add TourAuftrag int");
		}
		if(oldVersion < 98)
		{

			db.execSQL("Alter Table job add quittungpflicht bit default 0");
		}
		if(oldVersion < 99)
		{

			db.execSQL("alter Table LkwStatus add jobmode Text");
		}
		if(oldVersion < 100)
		{

			db.execSQL("Alter Table job add quittungsgeberpflicht bit default 0");
		}
		if(oldVersion < 101)
		{

			db.execSQL("Alter Table colli add scanned bit default 0");
		}
		if(oldVersion < 102)
		{

			db.execSQL("Alter Table job add sndbearb int");
			db.execSQL("Alter Table job add sndbearbgruende Text");
		}
		if(oldVersion < 103)
		{

			db.execSQL("Alter Table colli add lagerplatz Text");
		}
		if(oldVersion < 104)
		{

			db.execSQL("alter TABLE Sendungen add HOID Text");
			db.execSQL("alter TABLE Sendungen add Pos int default 0");
		}
		if(oldVersion < 105)
		{

			db.execSQL("Alter Table job add druckpflicht bit default 0");
		}
		if(oldVersion < 106)
		{

			db.execSQL("Alter Table job add ABLAUF Text");
		}
		if(oldVersion < 107)
		{

			db.execSQL("Alter Table job add Beladung int");
			db.execSQL("Alter Table job add Entladung int");
			db.execSQL("alter table Statis add entladestatus int");
		}
		if(oldVersion < 108)
		{

			// The three-column key allows one row for each combination of StatusID, typ and
			// sourcetypid.
			db.execSQL("CREATE TABLE sourcetypen2Statis (StatusID INTEGER, typ int, sourcetypid int, PRIMARY KEY(StatusID, typ, sourcetypid ))");

		}
		if(oldVersion < 109)
		{

			db.execSQL("Alter Table verpackungen add srctyp int default 0");

		}
		if(oldVersion < 110)
		{

			db.execSQL("Alter Table Hinweistexte add von Text");
			db.execSQL("Alter Table Hinweistexte add bis Text");
		}
		if(oldVersion < 111)
		{

			db.execSQL("Alter Table Colli add updated int default 0");
		}
		if(oldVersion < 112)
		{

			db.execSQL("alter table job add CRCColli TEXT");
		}
		if(oldVersion < 113)
		{

			db.execSQL("alter table wbtypen add maxanzahl int");
			// wbtypid defaults to null, so existing Wechselbruecken rows carry no type until one
			// is written.
			db.execSQL("alter TABLE Wechselbruecken add wbtypid INTEGER default null ");
		}
		if(oldVersion < 114)
		{

			db.execSQL("alter table job add anktime TEXT");
		}
		if(oldVersion < 115)
		{

			db.execSQL("Alter Table Colli add statuszusatztext TEXT");
		}
		if(oldVersion < 116)
		{

			db.execSQL("alter table Stornogrund add typ int");
		}
		if(oldVersion < 117)
		{

			db.execSQL("alter table job add anzcolli int");
		}
		if(oldVersion < 118)
		{

			db.execSQL("alter table job add nextstatus int");
			db.execSQL("alter table job add enddialog int");
		}
		if(oldVersion < 119)
		{

			db.execSQL("alter table job add adrpunkte int");
			db.execSQL("alter table job add gewicht int");
		}
		if(oldVersion < 120)
		{

			db.execSQL("alter table job add komplettladung int");
			db.execSQL("alter table job add beladezeit1TS int");
			db.execSQL("alter table job add beladezeit2TS int");
		}
		if(oldVersion < 121)
		{

			db.execSQL("alter table colli add VP TEXT");
		}
		if(oldVersion < 122)
		{

			db.execSQL("alter table Stornogrund add entladestatus int");
		}
		if(oldVersion < 123)
		{

			db.execSQL("alter table job add entladungfertig int");
		}
		if(oldVersion < 124)
		{

			db.execSQL("alter table job add wiedereinblendbar int");
		}
		if(oldVersion < 125)
		{

			db.execSQL("Alter Table stammdaten add stornierbar INTEGER");
		}
		if(oldVersion < 126)
		{

			db.execSQL("alter table job add addrerreicht int DEFAULT 0");
		}
		if(oldVersion < 127)
		{

			db.execSQL("alter table job add backcolor Text");
		}
		if(oldVersion < 128)
		{

			// The key (Msgno, abgeholt) allows one row per Msgno for each abgeholt value, for
			// example one with 0 and one with 1. atyp is not part of the key.
			db.execSQL("CREATE TABLE adresse2job (Msgno TEXT, atyp int,abgeholt bit default 0, Name TEXT, lat int, lon int, Status int, PRIMARY KEY(Msgno,abgeholt))");

		}
		if(oldVersion < 129)
		{

			db.execSQL("alter table job add prefix Text");
			db.execSQL("alter table job add prefix2 Text");
		}
		if(oldVersion < 130)
		{

			db.execSQL("alter table job add anktimeauto TEXT");
		}
		if(oldVersion < 131)
		{

			db.execSQL("alter table job add QuittungsgeberScan TEXT");
		}
        if(oldVersion < 132)
        {

            db.execSQL("Alter Table stammdaten add ankunft int");
            db.execSQL("Alter Table stammdaten add abfahrt int");
        }
        if(oldVersion < 133)
        {

            db.execSQL("Alter Table job add entladeende varchar(20)");
            db.execSQL("Alter Table job add entladeendeMSG varchar(120)");
        }

		if(oldVersion < 134)
		{
			String qry;
			// qry is reassigned for each column, and each ALTER runs right after its string is
			// set. None are caught, so a failure rolls back the whole upgrade.
			qry = "Alter Table job add alnerix_name TEXT";
			db.execSQL(qry);
			qry = "Alter Table job add alnerix_branch TEXT";
			db.execSQL(qry);
			qry = "Alter Table job add alnerix_customertype TEXT";
			db.execSQL(qry);
			qry = "Alter Table job add alnerix_customernumber TEXT";
			db.execSQL(qry);
			qry = "Alter Table job add alnerix_customerbranch TEXT";
			db.execSQL(qry);
			qry = "Alter Table job add alnerix_customerreferencenumber TEXT";
			db.execSQL(qry);
			qry = "Alter Table job add alnerix_amount TEXT";
			db.execSQL(qry);
		}

        if(oldVersion < 135)
        {
			// One payment row per messageID; all other payment fields are stored as TEXT.
			String creQry = "CREATE TABLE alnerixPayments (messageID TEXT PRIMARY KEY, jobId TEXT, paymentResult TEXT, amount TEXT, girocardProcess TEXT, card TEXT, terminalId TEXT, traceNumber TEXT, dateTime TEXT)";
			db.execSQL(creQry);
        }

		if(oldVersion < 136)
		{

			db.execSQL("alter TABLE colli add barcodetypid int");

		}
        if(oldVersion < 137)
        {

            db.execSQL("alter TABLE job add hostid TEXT");

        }
        if(oldVersion < 138)
        {

            // One row per message ID; the primary key rejects a second insert of the same ID
            // unless a conflict clause is used.
            db.execSQL("CREATE TABLE MessageProcessed (ID TEXT PRIMARY KEY, datum int, FCM int)");

        }
        if(oldVersion < 139)
        {

            db.execSQL("alter table job add nichtentladen int");

        }
        if(oldVersion < 140)
        {

            db.execSQL("alter table Sendungen add deviceGUID TEXT");

        }
        if(oldVersion < 141)
        {

            db.execSQL("alter Table LkwStatus add drivermode int");
        }
        if(oldVersion < 142)
        {
            try
            {
                // The steps for 142 to 145 catch each failure, so a column that cannot be added
                // there is logged and skipped while the version still advances.
                db.execSQL("alter table LKWStatus add needStatusMode int default 0");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 143)
        {
            try
            {
                db.execSQL("alter table LKWStatus add barcodeStart TEXT");
                db.execSQL("alter table LKWStatus add barcodeEnd TEXT");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 144)
        {
            try
            {
                db.execSQL("alter table LKWStatus add keyboard int default 0");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 145)
        {
            try
            {
                db.execSQL("alter table LKWStatus add gruppe TEXT ");
            }
            catch (Exception ex)
            {
                logger.logInfo(ex.toString());
            }
        }
        if(oldVersion < 146)
        {
            // Download is keyed by URL, with five int columns that each default to 0 when a row is
            // inserted without them.
            db.execSQL("CREATE TABLE Download (URL TEXT PRIMARY KEY, Folder TEXT, Intern int default 0, Added int default 0, Expired int default 0, Status int default 0, Event int default 0)");
        }
		if(oldVersion < 147)
		{
			 db.execSQL("Alter Table job add alnerix_customeremail TEXT");
		}
		if(oldVersion < 148)
		{
			db.execSQL("Alter Table job add PosExport int");
		}
		if(oldVersion < 149)
		{
			// This is the last step, and its number matches DATABASE_VERSION. The three ALTERs are
			// not caught, so if one fails, the upgrade to 149 is rolled back and tried again on
			// the next open.
			db.execSQL("Alter Table LademittelTypen add defStatus TEXT");
			db.execSQL("Alter Table LademittelTypen add Status TEXT");
			db.execSQL("Alter Table LademittelTypen add bemerkPflicht TEXT");
		}
    }
  }
