/*
 * Stores virtual smart cards in two SQLite tables through the shared DatabaseAdapter: one
 * smart_cards row per card (name, pin and failed-PIN count) and one card_certs row per key, linked
 * by card_id. Each method opens the adapter for its own work and closes it before returning, so no
 * connection is held between calls. Writes that touch both tables run in one transaction, and that
 * transaction commits only if every step succeeds. getAllCards rebuilds VirtualSmartCard objects
 * by grouping joined rows by card id.
 */
package com.vmware.view.client.android.derivedcredentials;

import smartcard2.KeyRole;
import smartcard2.KeySlot;
import smartcard2.VirtualSmartCard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.vmware.view.client.android.DatabaseAdapter;
import com.vmware.view.client.android.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CardDatabase
{
   /**
    * Returns the new smart_cards row id, or -1 if the adapter cannot be opened or any step throws.
    * The card row goes in first so that its id can be written into each card_certs row. Entries
    * whose KeySlot is null are skipped, so such a key gets no cert row.
    */
   protected static long insertCard(Context context, String cardName,
         String pin, Map<KeyRole, KeySlot> keys)
   {
      long cardId = -1;
      DatabaseAdapter adapter = DatabaseAdapter.getInstance(context);
      try
      {
         adapter.open();
      }
      catch (Exception de)
      {
         // Nothing is open yet, so there is no transaction to end and no adapter to close.
         return -1;
      }
      SQLiteDatabase db = adapter.getDatabase();
      db.beginTransaction();
      try
      {
         ContentValues contentValues = new ContentValues();
         contentValues.put("name", cardName);
         contentValues.put("pin", pin);
         // SQLiteDatabase.insert returns the new row id, or -1 on failure without throwing.
         cardId = db.insert("smart_cards", null, contentValues);

         Iterator<Map.Entry<KeyRole, KeySlot>> iterator = keys.entrySet()
               .iterator();
         while (iterator.hasNext())
         {
            Map.Entry<KeyRole, KeySlot> entry = iterator.next();
            KeySlot slot = entry.getValue();
            if (null == slot)
               continue;
            // The same ContentValues is reused, and clearing it drops name and pin so that only
            // cert columns reach card_certs.
            contentValues.clear();
            contentValues.put("card_id", cardId);
            // The role is stored by enum name and read back with KeyRole.valueOf in getAllCards,
            // so the two must use the same constant names.
            contentValues.put("type", entry.getKey().name());
            contentValues.put("alias", slot.getLabel());
            contentValues.put("hash", slot.getSerial());
            adapter.insert("card_certs", null,
                  contentValues);
         }

         // Success is marked last. If any insert throws before this, endTransaction rolls back the
         // card row and its cert rows together.
         db.setTransactionSuccessful();
      }
      catch (Exception e)
      {
         Logger.errorWithThrowable("DatabaseOps", "Failed to access database", e);
         cardId = -1;
      }
      finally
      {
         db.endTransaction();
         adapter.close();
      }
      return cardId;
   }

   /**
    * The inner join means a card with no card_certs rows is not returned. An empty result gives an
    * empty list. An SQLException is logged, and the cards built up to that point are returned.
    * Other exceptions, such as KeyRole.valueOf rejecting an unknown type, still propagate after
    * the finally block closes the cursor and the adapter.
    */
   protected static List<VirtualSmartCard> getAllCards(Context context)
   {
      DatabaseAdapter adapter = DatabaseAdapter.getInstance(context);
      List<VirtualSmartCard> cards = new ArrayList<VirtualSmartCard>();
      Cursor c = null;
      try
      {
         adapter.open();

         String sql = "SELECT * from smart_cards AS cards, card_certs AS certs WHERE cards.id=certs.card_id";
         c = adapter.rawQuery(sql, null);

         long cardId;
         if (c != null && c.getCount() > 0) // there are some rows present
         {
            c.moveToFirst();
            do
            {
               String cardName = c.getString(c.getColumnIndex("name"));
               String pin = c.getString(c.getColumnIndex("pin"));
               int pinFailCount = c.getInt(c.getColumnIndex("pin_failed_count"));
               cardId = c.getInt(c.getColumnIndex("card_id"));
               String alias = c.getString(c.getColumnIndex("alias"));
               KeyRole type = KeyRole.valueOf(c.getString(c.getColumnIndex("type")));
               String hash = c.getString(c.getColumnIndex("hash"));
               // There is one row per cert, so a card with two certs arrives as two rows. A probe
               // card built from the id finds any earlier entry through VirtualSmartCard equality.
               // Example: for card 7, the AUTHENTICATION row creates the card and the SIGNATURE
               // row adds a key to it.
               int index = cards.indexOf(new VirtualSmartCard(cardId));
               VirtualSmartCard card;
               if (index == -1)
               {
                  card = new VirtualSmartCard(cardId, cardName, pin, pinFailCount);
                  cards.add(card);
               }
               else
               {
                  card = cards.get(index);
               }
               card.putKey(type, new KeySlot(alias, type, hash));
            }
            while (c.moveToNext());
         }
      }
      catch (SQLException e)
      {
         Logger.errorWithThrowable("DatabaseOps", "Failed to access database", e);
      }
      finally
      {
         if (c != null)
            c.close();
         adapter.close();
      }
      return cards;
   }

   /**
    * Certs are deleted before cards in one transaction. If a delete throws, nothing is removed,
    * and the finally block still runs before false is returned.
    */
   protected static boolean deleteAll(Context context)
   {
      DatabaseAdapter adapter = DatabaseAdapter.getInstance(context);
      try
      {
         adapter.open();
      }
      catch (Exception de)
      {
         return false;
      }
      SQLiteDatabase db = adapter.getDatabase();
      db.beginTransaction();
      try
      {
         db.delete("card_certs", null, null);
         db.delete("smart_cards", null, null);
         db.setTransactionSuccessful();
      }
      catch (Exception e)
      {
         Logger.errorWithThrowable("DatabaseOps", "Failed to access database", e);
         return false;
      }
      finally
      {
         db.endTransaction();
         adapter.close();
      }
      return true;
   }

   /**
    * Returns true even when no row matched the id, because the delete counts are not checked.
    */
   protected static boolean deleteCard(Context context, VirtualSmartCard card)
   {
      DatabaseAdapter adapter = DatabaseAdapter.getInstance(context);
      try
      {
         adapter.open();
      }
      catch (Exception e)
      {
         return false;
      }
      String cardId = String.valueOf(card.getCardId());
      SQLiteDatabase db = adapter.getDatabase();
      db.beginTransaction();
      try
      {
         db.delete("card_certs", "card_id=?",
               new String[] {cardId});
         db.delete("smart_cards", "id=?",
               new String[] {cardId});
         db.setTransactionSuccessful();
      }
      catch (Exception ex)
      {
         Logger.errorWithThrowable("DatabaseOps", "Failed to access database", ex);
         return false;
      }
      finally
      {
         db.endTransaction();
         adapter.close();
      }
      return true;
   }

   /**
    * Stores pin exactly as given; the callers shown pass a value already encrypted with
    * CryptoHelper. Returns true only when exactly one row changed, so an unknown id gives false.
    * Only SQLException is caught.
    */
   protected static boolean updatePin(Context context, VirtualSmartCard card,
         String pin)
   {
      DatabaseAdapter adapter = DatabaseAdapter.getInstance(context);
      boolean updated = false;
      try
      {
         adapter.open();
         String cardId = String.valueOf(card.getCardId());
         ContentValues values = new ContentValues();
         values.put("pin", pin);
         updated = (adapter.update("smart_cards", values,
               "id=?", new String[] {
            cardId
         }) == 1);
      }
      catch (SQLException e)
      {
         Logger.errorWithThrowable("DatabaseOps", "Update pin failed", e);
      }
      finally
      {
         adapter.close();
      }
      return updated;
   }

   /**
    * Follows the updatePin pattern for pin_failed_count, the value that getAllCards reads back
    * into each card.
    */
   protected static boolean updatePinFailedCount(Context context,
         VirtualSmartCard card, int pinFailedCount)
   {
      DatabaseAdapter adapter = DatabaseAdapter.getInstance(context);
      boolean updated = false;
      try
      {
         adapter.open();
         String cardId = String.valueOf(card.getCardId());
         ContentValues values = new ContentValues();
         values.put("pin_failed_count", pinFailedCount);
         updated = (adapter.update("smart_cards", values,
               "id=?", new String[] {
            cardId
         }) == 1);
      }
      catch (SQLException e)
      {
         Logger.errorWithThrowable("DatabaseOps", "Update pinFailedCount failed", e);
      }
      finally
      {
         adapter.close();
      }
      return updated;
   }
}
