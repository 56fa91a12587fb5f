/*
 * Maps one row of the Installer table onto a mutable object and reads or writes it through SQLite.
 * The static getInstallers builds one object per row, while select fills the current instance by
 * primary key; insert, update and delete write the instance's fields back using installerId as the
 * key. Each of these five methods gets the database from the DatabaseManager singleton and calls
 * closeDatabase in a finally block, so opens and closes stay paired. Boolean fields are stored as
 * INTEGER 1 or 0, and the date fields are kept as plain text.
 */
package net.rallalia.mobi.database.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.rallalia.mobi.database.DatabaseManager;

/**
 * TechLink installer entry managed by this class:
 * 
 * id INTEGER PRIMARY KEY
 * enabled INTEGER
 * company TEXT
 * email TEXT
 * phone TEXT
 * alt_phone TEXT
 * fax TEXT
 * rating INTEGER
 * notes TEXT
 * likes INTEGER
 * dislikes INTEGER
 * carries_gl INTEGER
 * gl_expiration_date TEXT
 * carries_wc INTEGER
 * wc_expiration_date TEXT
 * 
 */

public class InstallerDAO implements Entity
{
	// Table name
	public static final String TABLE_NAME = "Installer";
	
	// Table creation statement
	public static final String CREATE_TABLE = "CREATE TABLE Installer (id INTEGER PRIMARY KEY, enabled INTEGER, company TEXT, email TEXT, phone TEXT, alt_phone TEXT, fax TEXT, rating INTEGER, notes TEXT, likes INTEGER, dislikes INTEGER, carries_gl INTEGER, gl_expiration_date TEXT, carries_wc INTEGER, wc_expiration_date TEXT)";
	
	// Table column names
	private static final String KEY_INSTALLER_ID = "id";
	/**
	 * These names must match the columns in CREATE_TABLE, because every cursor read looks up its
	 * column index by name rather than by position.
	 */
	private static final String KEY_INSTALLER_ENABLED = "enabled";
	private static final String KEY_INSTALLER_COMPANY = "company";
	private static final String KEY_INSTALLER_EMAIL = "email";
	private static final String KEY_INSTALLER_PHONE = "phone";
	private static final String KEY_INSTALLER_ALT_PHONE = "alt_phone";
	private static final String KEY_INSTALLER_FAX = "fax";
	private static final String KEY_INSTALLER_RATING = "rating";
	private static final String KEY_INSTALLER_NOTES = "notes";
	private static final String KEY_INSTALLER_LIKES = "likes";
	private static final String KEY_INSTALLER_DISLIKES = "dislikes";
	private static final String KEY_INSTALLER_CARRIES_GL = "carries_gl";
	private static final String KEY_INSTALLER_GL_EXPIRATION_DATE = "gl_expiration_date";
	private static final String KEY_INSTALLER_CARRIES_WC = "carries_wc";
	private static final String KEY_INSTALLER_WC_EXPIRATION_DATE = "wc_expiration_date";
	
	// Class members
	private long installerId;					// primary key
	/**
	 * Persisted as INTEGER; on read only the value 1 becomes true, so a stored 2 would load as
	 * false.
	 */
	private boolean enabled;
	private String company;
	private String email;
	private String phone;
	private String altPhone;
	private String fax;
	private int rating;
	private String notes;
	private int likes;
	private int dislikes;
	/**
	 * Like enabled, both carries flags are written as 1 or 0; the paired expiration dates are
	 * stored and returned as strings without parsing.
	 */
	private boolean carriesGL;
	private String glExpirationDate;
	private boolean carriesWC;
	private String wcExpirationDate;
	
	// Getters & setters
	public long getInstallerId() 
	{
		return installerId;
	}

	public void setInstallerId(long installerId) 
	{
		this.installerId = installerId;
	}

	public boolean isEnabled() 
	{
		return enabled;
	}

	public void setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
	}

	public String getCompany() 
	{
		return company;
	}

	public void setCompany(String company) 
	{
		this.company = company;
	}

	public String getEmail() 
	{
		return email;
	}

	public void setEmail(String email) 
	{
		this.email = email;
	}

	public String getPhone() 
	{
		return phone;
	}

	public void setPhone(String phone) 
	{
		this.phone = phone;
	}

	public String getAltPhone() 
	{
		return altPhone;
	}

	public void setAltPhone(String altPhone) 
	{
		this.altPhone = altPhone;
	}

	public String getFax() 
	{
		return fax;
	}

	public void setFax(String fax) 
	{
		this.fax = fax;
	}

	public boolean isCarriesGL() 
	{
		return carriesGL;
	}

	public void setCarriesGL(boolean carriesGL) 
	{
		this.carriesGL = carriesGL;
	}

	public int getRating() 
	{
		return rating;
	}

	public void setRating(int rating) 
	{
		this.rating = rating;
	}

	public String getNotes() 
	{
		return notes;
	}

	public void setNotes(String notes) 
	{
		this.notes = notes;
	}

	public int getLikes() 
	{
		return likes;
	}

	public void setLikes(int likes) 
	{
		this.likes = likes;
	}

	public int getDislikes() 
	{
		return dislikes;
	}

	public void setDislikes(int dislikes) 
	{
		this.dislikes = dislikes;
	}

	public String getGlExpirationDate() 
	{
		return glExpirationDate;
	}

	public void setGlExpirationDate(String glExpirationDate) 
	{
		this.glExpirationDate = glExpirationDate;
	}

	public boolean isCarriesWC() 
	{
		return carriesWC;
	}

	public void setCarriesWC(boolean carriesWC) 
	{
		this.carriesWC = carriesWC;
	}

	public String getWcExpirationDate() 
	{
		return wcExpirationDate;
	}

	public void setWcExpirationDate(String wcExpirationDate) 
	{
		this.wcExpirationDate = wcExpirationDate;
	}
	
	// Constructors
	public InstallerDAO()
	{
		
	}
	
	/**
	 * Loads the row with this id into the new object; if no row matches, the fields keep their
	 * Java defaults (0, false, null), and the constructor does not expose select's row count.
	 */
	public InstallerDAO(long id)
	{
		select(id);
	}

	/**
	 * Static method to return a list of all installer DAO objects.
	 */

	public static List<InstallerDAO> getInstallers()
	{
		// Stays empty when the table has no rows or the query throws SQLiteException, so callers
		// cannot tell an empty table from a failed query.
		List<InstallerDAO> list = new ArrayList<InstallerDAO>();
	
		// SQL for query of all installers
		String sql = String.format(
				Locale.getDefault(), 
				"SELECT * FROM %s",
				TABLE_NAME);
		
		// Paired with the closeDatabase call in the finally block below, which runs on both the
		// success and the exception path.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		try
		{
			Cursor c = db.rawQuery(sql, null);
			
			// moveToFirst returns false for an empty result, which skips the do-while; without
			// this check the first getter calls would run on a cursor with no current row.
			if (c != null && c.moveToFirst())
			{
				do
				{
					// A fresh object per row, so the list holds independent instances rather than
					// one object overwritten repeatedly.
					InstallerDAO installer = new InstallerDAO();
					
					installer.setInstallerId(c.getLong(c.getColumnIndex(KEY_INSTALLER_ID)));
					// The comparison to 1 turns the stored integer into a boolean, mirroring the 1
					// : 0 encoding used by insert and update.
					installer.setEnabled(c.getInt(c.getColumnIndex(KEY_INSTALLER_ENABLED)) == 1 ? true : false);
					installer.setCompany(c.getString(c.getColumnIndex(KEY_INSTALLER_COMPANY)));
					installer.setEmail(c.getString(c.getColumnIndex(KEY_INSTALLER_EMAIL)));
					installer.setPhone(c.getString(c.getColumnIndex(KEY_INSTALLER_PHONE)));
					installer.setAltPhone(c.getString(c.getColumnIndex(KEY_INSTALLER_ALT_PHONE)));
					installer.setFax(c.getString(c.getColumnIndex(KEY_INSTALLER_FAX)));
					installer.setRating(c.getInt(c.getColumnIndex(KEY_INSTALLER_RATING)));
					installer.setNotes(c.getString(c.getColumnIndex(KEY_INSTALLER_NOTES)));
					installer.setLikes(c.getInt(c.getColumnIndex(KEY_INSTALLER_LIKES)));
					installer.setDislikes(c.getInt(c.getColumnIndex(KEY_INSTALLER_DISLIKES)));
					installer.setCarriesGL(c.getInt(c.getColumnIndex(KEY_INSTALLER_CARRIES_GL)) == 1 ? true : false);
					installer.setGlExpirationDate(c.getString(c.getColumnIndex(KEY_INSTALLER_GL_EXPIRATION_DATE)));
					installer.setCarriesWC(c.getInt(c.getColumnIndex(KEY_INSTALLER_CARRIES_WC)) == 1 ? true : false);
					installer.setWcExpirationDate(c.getString(c.getColumnIndex(KEY_INSTALLER_WC_EXPIRATION_DATE)));
					
					list.add(installer);
				} while (c.moveToNext());
			}
			
			if (c != null)
				c.close();
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
		finally
		{
			DatabaseManager.getInstance().closeDatabase();
		}
		
		return list;
	}

	/**
	 * Select an installer DAO.
	 */

	@Override
	public int select(long id)
	{
		// Stays 0 when no row matches or the query fails, which is how callers detect a missing
		// installer.
		int results = 0;
		
		// SQL select statement
		String sql = String.format(
				Locale.getDefault(), 
				"SELECT * FROM %s WHERE %s == ?",
				TABLE_NAME,
				KEY_INSTALLER_ID);
		
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		try
		{
			// The id is passed as a bound argument string, filling the single ? placeholder in the
			// WHERE clause.
			Cursor c = db.rawQuery(sql, new String[]{String.valueOf(id)});
			
			if (c != null && c.moveToFirst())
			{
				// Because id is the primary key, this count is 0 or 1; for example, select(7)
				// returns 1 when row 7 exists and 0 otherwise.
				results = c.getCount();
				
				// Get the data from the DAO
				setInstallerId(c.getLong(c.getColumnIndex(KEY_INSTALLER_ID)));
				// These setters run only when a row was found; on a miss, the object's previous
				// field values are left unchanged.
				setEnabled(c.getInt(c.getColumnIndex(KEY_INSTALLER_ENABLED)) == 1 ? true : false);
				setCompany(c.getString(c.getColumnIndex(KEY_INSTALLER_COMPANY)));
				setEmail(c.getString(c.getColumnIndex(KEY_INSTALLER_EMAIL)));
				setPhone(c.getString(c.getColumnIndex(KEY_INSTALLER_PHONE)));
				setAltPhone(c.getString(c.getColumnIndex(KEY_INSTALLER_ALT_PHONE)));
				setFax(c.getString(c.getColumnIndex(KEY_INSTALLER_FAX)));
				setRating(c.getInt(c.getColumnIndex(KEY_INSTALLER_RATING)));
				setNotes(c.getString(c.getColumnIndex(KEY_INSTALLER_NOTES)));
				setLikes(c.getInt(c.getColumnIndex(KEY_INSTALLER_LIKES)));
				setDislikes(c.getInt(c.getColumnIndex(KEY_INSTALLER_DISLIKES)));
				setCarriesGL(c.getInt(c.getColumnIndex(KEY_INSTALLER_CARRIES_GL)) == 1 ? true : false);
				setGlExpirationDate(c.getString(c.getColumnIndex(KEY_INSTALLER_GL_EXPIRATION_DATE)));
				setCarriesWC(c.getInt(c.getColumnIndex(KEY_INSTALLER_CARRIES_WC)) == 1 ? true : false);
				setWcExpirationDate(c.getString(c.getColumnIndex(KEY_INSTALLER_WC_EXPIRATION_DATE)));
			}

			// Close the cursor
			if (c != null)
				c.close();
		}
		catch (SQLiteException e)
		{
			// The exception is logged and swallowed, so the method still returns the current value
			// of results.
			e.printStackTrace();
		}
		finally
		{
			DatabaseManager.getInstance().closeDatabase();
		}
		
		return results;
	}
	
	/**
	 * Update an installer DAO.
	 */

	@Override
	public int update()
	{
		// Holds the number of rows changed, as reported by SQLiteDatabase.update.
		int results = 0;
		
		// Values to update
		ContentValues values = new ContentValues();
		
		// The id column is not placed in values; the row is chosen by the where clause instead, so
		// update cannot change an installer's key.
		values.put(KEY_INSTALLER_ENABLED, isEnabled() ? 1 : 0);
		values.put(KEY_INSTALLER_COMPANY, getCompany());
		values.put(KEY_INSTALLER_EMAIL, getEmail());
		values.put(KEY_INSTALLER_PHONE, getPhone());
		values.put(KEY_INSTALLER_ALT_PHONE, getAltPhone());
		values.put(KEY_INSTALLER_FAX, getFax());
		values.put(KEY_INSTALLER_RATING, getRating());
		values.put(KEY_INSTALLER_NOTES, getNotes());
		values.put(KEY_INSTALLER_LIKES, getLikes());
		values.put(KEY_INSTALLER_DISLIKES, getDislikes());
		values.put(KEY_INSTALLER_CARRIES_GL, isCarriesGL() ? 1 : 0);
		values.put(KEY_INSTALLER_GL_EXPIRATION_DATE, getGlExpirationDate());
		values.put(KEY_INSTALLER_CARRIES_WC, isCarriesWC() ? 1 : 0);
		values.put(KEY_INSTALLER_WC_EXPIRATION_DATE, getWcExpirationDate());
		
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		try
		{
			// The where clause is built from the current installerId; for example, id 7 gives "id
			// = 7". The result is 1 when that row exists and 0 when no row has that id.
			results = db.update(TABLE_NAME, values, KEY_INSTALLER_ID + " = " + getInstallerId(), null);
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}
		finally
		{
			DatabaseManager.getInstance().closeDatabase();
		}
		
		return results;
	}

	/**
	 * Insert an installer DAO.
	 */

	@Override
	public long insert()
	{
		// Receives the new row id from SQLiteDatabase.insert, which returns -1 when the insert
		// fails, for example when the id already exists.
		long results = 0;
		
		// Values to insert
		ContentValues values = new ContentValues();
		
		// The caller-set id is written explicitly; because id is INTEGER PRIMARY KEY it becomes
		// the rowid, so a successful insert returns this same value.
		values.put(KEY_INSTALLER_ID, getInstallerId());
		values.put(KEY_INSTALLER_ENABLED, isEnabled() ? 1 : 0);
		values.put(KEY_INSTALLER_COMPANY, getCompany());
		values.put(KEY_INSTALLER_EMAIL, getEmail());
		values.put(KEY_INSTALLER_PHONE, getPhone());
		values.put(KEY_INSTALLER_ALT_PHONE, getAltPhone());
		values.put(KEY_INSTALLER_FAX, getFax());
		values.put(KEY_INSTALLER_RATING, getRating());
		values.put(KEY_INSTALLER_NOTES, getNotes());
		values.put(KEY_INSTALLER_LIKES, getLikes());
		values.put(KEY_INSTALLER_DISLIKES, getDislikes());
		values.put(KEY_INSTALLER_CARRIES_GL, isCarriesGL() ? 1 : 0);
		values.put(KEY_INSTALLER_GL_EXPIRATION_DATE, getGlExpirationDate());
		values.put(KEY_INSTALLER_CARRIES_WC, isCarriesWC() ? 1 : 0);
		values.put(KEY_INSTALLER_WC_EXPIRATION_DATE, getWcExpirationDate());
		
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		try
		{
			// Since values always carries all fifteen columns, the nullColumnHack argument is
			// never needed to build the statement.
			results = db.insert(InstallerDAO.TABLE_NAME, "", values);
		}
		catch (SQLException e)
		{
			// Any SQLException raised here is logged, and results keeps its initial 0.
			e.printStackTrace();
		}
		finally
		{
			DatabaseManager.getInstance().closeDatabase();
		}
		
		return results;
	}

	/**
	 * Delete an installer DAO.
	 */

	@Override
	public int delete()
	{
		// Holds the number of deleted rows: 1 when a row with installerId exists, otherwise 0.
		int results = 0;
		
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		try
		{
			// Deletes by the current installerId only, so the in-memory object keeps its field
			// values after its row is removed.
			results = db.delete(
					TABLE_NAME, 
					KEY_INSTALLER_ID + " = " + getInstallerId(), 
					null);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			DatabaseManager.getInstance().closeDatabase();
		}

		// A result of 0 means either that no row matched or that the delete threw an SQLException,
		// which was caught above.
		return results;
	}
}
