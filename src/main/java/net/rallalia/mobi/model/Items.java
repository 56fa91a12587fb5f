/*
 * Marks list rows and tells section headers apart from entries.
 */
package net.rallalia.mobi.model;

public interface Items {
    boolean isSection();

}
