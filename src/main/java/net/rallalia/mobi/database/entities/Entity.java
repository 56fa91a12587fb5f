package net.rallalia.mobi.database.entities;

/**
 * Methods that a database entity class needs implemented. These are the basic
 * operations for data within the TechLink database.
 */

public interface Entity
{
	/**
	 * Fills this object from the row with the given id and returns the rows found.
	 */
	int select(long id);
	
	int update();
	
	long insert();
	
	int delete();
}
