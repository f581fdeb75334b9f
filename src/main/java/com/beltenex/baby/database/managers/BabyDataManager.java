/*
 * Static helpers that read and write baby profile rows for the signed-in user in the local
 * database, keyed by the email stored in Settings under preference_user_email. Each user-scoped
 * baby query matches the username column case-insensitively against both the plain email and its
 * SimpleCrypto-encrypted form, so rows saved either way are found. Extra SQL filters are appended
 * with AND, and their arguments go after the two email arguments. The selected baby is a local _id
 * kept in preference_selected_baby, defaulting to "1"; the color lookup and the calendar-day
 * queries read it. saveOrUpdateLocalBabyBasedOnServerBaby merges a server baby into the local
 * rows: first it matches by screen name and dob, then by dependent id, and otherwise it inserts
 * the baby.
 */
package com.beltenex.baby.database.managers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.beltenex.baby.Application;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.DeletedBabies;
import com.beltenex.baby.tracker.CalendarRow;
import com.beltenex.baby.utils.DependentIdCheck;
import com.beltenex.baby.utils.Settings;
import com.beltenex.core.SimpleCrypto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Has only static methods and a private constructor, so it is never instantiated and holds no
 * state; every call reads settings and the database afresh.
 */
public final class BabyDataManager
{
  ////////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////////

  private BabyDataManager()
  {

  }

  ////////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////////
  // Copies the dependent id of a just added baby onto the matching local baby (same screen name and dob)
  // and marks it dirty
  public static void addedNewBabyUpdateDependentId(Context context, Babies addedBaby)
  {
    // Matches the display screen name with LIKE, which SQLite compares case-insensitively for
    // ASCII, and the dob exactly as its decimal text. Soft-deleted rows are skipped, and the
    // search covers only the current user's rows.
    List<Babies> list = getCurrentUserBabies(context, "screen_name like ? AND dob = ? AND is_deleted = 0",
        new String[]{addedBaby.getDisplayScreenName(), addedBaby.getDob() + ""});

    // Only the first match is updated. Dirty 1 flags the row as changed locally, unlike the server
    // merge below, which clears dirty to 0.
    if (list.size() > 0)
    {
      Babies localBaby = list.get(0);
      localBaby.setDirty(1);
      localBaby.setDependentId(addedBaby.getDependentId());
      localBaby.save();
    }
  }
  ///// DEPENDENT ID

  // Returns a list of babies based on the list of dependent ids passed
  public static List<Babies> getBabiesWithDependentId(List<String> dependentid)
  {
    List<Babies> dependentids = new ArrayList<Babies>();
    // A null or empty id list returns a fresh empty list without querying the database.
    if (dependentid != null && !dependentid.isEmpty())
    {
      // Builds alternating column/value pairs for findManyOr. For example, ids ["a","b"] become
      // ["dependent_id","a","dependent_id","b"].
      List<String> arr = new ArrayList<String>();
      for (String id : dependentid)
      {
        arr.add("dependent_id");
        arr.add(id);
      }

      return Babies.findManyOr(
          Application.get().getDatabaseManager(),
          null,
          arr.toArray(new String[arr.size()]));
    }

    return dependentids;
  }

  ///// BABY

  // Retrieves a baby by Local DB Id
  public static Babies getBabyWithId(String id)
  {
    return Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", id);
  }

  // Retrieves a baby by dependent id
  public static Babies getBabyWithDependentId(String dependentId)
  {
    return Babies.findOneBy(Application.get().getDatabaseManager(), null, "dependent_id", dependentId);
  }

  /**
   * Finds a deleted-baby record by dependent id alone, with no username filter; cleanDeletedBabies
   * relies on this lookup.
   */
  public static DeletedBabies getDeletedBabyWithDependentId(String dependentId)
  {
    return DeletedBabies.findOneBy(Application.get().getDatabaseManager(), null, "dependent_id", dependentId);
  }

  // Retrieves the color of the currently selected baby
  public static int getCurrentBabyColor(Context context)
  {
    // Gray is returned when no baby is selected or when the stored color string cannot be parsed.
    int color = Color.GRAY;

    Babies baby = getCurrentBaby(context);
    if (baby != null)
    {
      String babyColorString = baby.getAndroidColor();
      try
      {
        color = Color.parseColor(babyColorString);
      }
      catch (IllegalArgumentException ex)
      {
        // unparseable color string, fall back to gray
      }
    }

    return color;
  }

  /**
   * Rows with a non-zero is_deleted are excluded. The owned and collaboration lists below split
   * this result on isOwner().
   */
  public static List<Babies> getCurrentUserBabiesNotDeleted(Context context)
  {
    return getCurrentUserBabies(context, "is_deleted = 0", null);
  }

  /**
   * Keeps the babies whose isOwner() is true, in query order.
   */
  public static List<Babies> getCurrentUserOwnedBabiesNotDeleted(Context context)
  {
    List<Babies> babyList = new ArrayList<Babies>();
    for(Babies baby : getCurrentUserBabiesNotDeleted(context))
    {
      if(baby.isOwner())
      {
        babyList.add(baby);
      }
    }

    return babyList;
  }

  /**
   * Keeps the complement of the owned list, so between them the two lists hold each non-deleted
   * baby exactly once.
   */
  public static List<Babies> getCurrentUserCollaborationBabiesNotDeleted(Context context)
  {
    List<Babies> babyList = new ArrayList<Babies>();
    for(Babies baby : getCurrentUserBabiesNotDeleted(context))
    {
      if(!baby.isOwner())
      {
        babyList.add(baby);
      }
    }

    return babyList;
  }

  /**
   * Works like the current-user variant but takes an explicit username instead of the stored
   * email.
   */
  public static List<Babies> getUserBabiesNotDeleted(String username)
  {
    return getUserBabies(username, "is_deleted = 0", null);
  }

  /**
   * Returns the row only when exactly one of the user's rows has this dependent id; zero matches
   * or several matches both give null. Deleted rows are included.
   */
  public static Babies getCurrentUserBaby(Context context, String dependentId)
  {
    Settings settings = Settings.singleton(context);
    String user_email = settings.getSetting("preference_user_email", "");

    // Babies may be stored under the plain or the encrypted email
    String encEmail = "";
    try
    {
      // If encryption throws, the stack trace is printed and the query still runs with an empty
      // string as the second email.
      encEmail = SimpleCrypto.encrypt("BelteNex", user_email);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    List<Babies> babyList = Babies.findBabies(
        Application.get().getDatabaseManager(),
        "(username = ? COLLATE NOCASE OR username = ? COLLATE NOCASE)" +
            " AND dependent_id = ?",
        new String[]{user_email, encEmail, dependentId});

    if (babyList.size() == 1)
    {
      return babyList.get(0);
    }

    return null;
  }

  // Retrieves the current user's babies, optionally filtered by the given selection
  public static List<Babies> getCurrentUserBabies(Context context, String sqlSelection, String[] selectionArgs)
  {
    Settings settings = Settings.singleton(context);
    String user_email = settings.getSetting("preference_user_email", "");

    // Babies may be stored under the plain or the encrypted email
    String encEmail = "";
    try
    {
      encEmail = SimpleCrypto.encrypt("BelteNex", user_email);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // A null or empty selection filters on the email pair only. Otherwise the selection is
    // appended after AND, and its ? placeholders must follow the two email ones;
    // usernameSelectionArgs arranges that order.
    if (sqlSelection == null || sqlSelection.isEmpty())
    {
      return Babies.findBabies(Application.get().getDatabaseManager(),
          "(username = ? COLLATE NOCASE OR username = ? COLLATE NOCASE)",
          new String[]{user_email, encEmail});
    }
    else
    {
      return Babies.findBabies(
          Application.get().getDatabaseManager(),
          "(username = ? COLLATE NOCASE OR username = ? COLLATE NOCASE)" +
              " AND " + sqlSelection, usernameSelectionArgs(user_email, encEmail, selectionArgs));
    }
  }

  public static List<Babies> getUserBabies(String username, String sqlSelection, String[] selectionArgs)
  {
    // When username is null, encryption is skipped and String.valueOf below turns the plain
    // argument into the text "null".
    String encEmail = "";
    try
    {
      if(username != null)
      {
        encEmail = SimpleCrypto.encrypt("BelteNex", username);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    if (sqlSelection == null || sqlSelection.isEmpty())
    {
      return Babies.findBabies(Application.get().getDatabaseManager(),
          "(username = ? COLLATE NOCASE OR username = ? COLLATE NOCASE)",
          new String[]{String.valueOf(username), encEmail});
    }
    else
    {
      return Babies.findBabies(
          Application.get().getDatabaseManager(),
          "(username = ? COLLATE NOCASE OR username = ? COLLATE NOCASE)" +
              " AND " + sqlSelection, usernameSelectionArgs(String.valueOf(username), encEmail, selectionArgs));
    }
  }

  private static String[] usernameSelectionArgs(String email, String encEmail, String[] selectionArgs)
  {
    // Prepends the two emails to the caller's args. For example, "a@b", "X" and ["7"] give
    // ["a@b","X","7"], an array of length 2 + 1; null args give just the two emails.
    int extra = selectionArgs == null ? 0 : selectionArgs.length;
    String[] args = new String[2 + extra];
    args[0] = email;
    args[1] = encEmail;
    if (extra > 0)
    {
      System.arraycopy(selectionArgs, 0, args, 2, extra);
    }
    return args;
  }

  // Saves a new baby to the database if a baby has not already been matched by screen name and dob
  // locally, otherwise updates the local baby
  public static void saveOrUpdateLocalBabyBasedOnServerBaby(Context context, Babies contextBaby, Babies babyListCache)
  {
    // A null context or null server baby returns without any change.
    if (context == null || contextBaby == null)
    {
      return;
    }

    // The incoming baby is marked owned before matching, so an inserted row matches the owner like
    // "Y" filter of the owned queries.
    contextBaby.setOwner("Y");

    Babies matchingScreenNameAndDobAlreadySavedLocally = getBaby(context, contextBaby.getDisplayScreenName(), contextBaby.getDob());
    if (matchingScreenNameAndDobAlreadySavedLocally != null)
    {
      // When the dependent ids differ, the row that already holds the server's dependent id is
      // updated if it is unique for this user. Otherwise the name/dob match is updated and takes
      // over the server's id.
      if (DependentIdCheck.hasDifferentDependentId(contextBaby, matchingScreenNameAndDobAlreadySavedLocally))
      {
        Babies currentUserBaby = getCurrentUserBaby(context, contextBaby.getDependentId());
        if (currentUserBaby != null)
        {
          updateLocalBaby(contextBaby, currentUserBaby);
        }
        else
        {
          updateLocalBaby(contextBaby, matchingScreenNameAndDobAlreadySavedLocally);
        }
      }
      else
      {
        updateLocalBaby(contextBaby, matchingScreenNameAndDobAlreadySavedLocally);
      }
    }
    else //no screen name and dob match
    {
      // With no name/dob match, the code looks the baby up by dependent id. This lookup is skipped
      // when the server baby has no id, so an empty id always leads to an insert.
      Babies srcLocalDbBaby = null;
      List<Babies> allLocalUserBabiesWithDependentId = new ArrayList<Babies>();
      String dependentId = contextBaby.getDependentId();
      if (dependentId != null && !dependentId.isEmpty())
      {
        allLocalUserBabiesWithDependentId = getCurrentUserBabies(context, "dependent_id = ?",
            new String[]{contextBaby.getDependentId()});
      }

      if (allLocalUserBabiesWithDependentId.size() > 0)
      {
        srcLocalDbBaby = allLocalUserBabiesWithDependentId.get(0);
      }

      if (srcLocalDbBaby != null)
      {
        // Name, dependent id and dob are copied from the server unconditionally. Relationship and
        // color are copied only when the server sends them; otherwise the local values are kept.
        srcLocalDbBaby.setScreenName(contextBaby.getDisplayScreenName());
        srcLocalDbBaby.setDependentId(contextBaby.getDependentId());
        srcLocalDbBaby.setDob(contextBaby.getDob());

        if (contextBaby.getRelationship() != null)
        {
          srcLocalDbBaby.setRelationship(contextBaby.getRelationship());
        }

        if (contextBaby.getColor() != null)
        {
          srcLocalDbBaby.setColor(contextBaby.getColor());
        }

        srcLocalDbBaby.setPhotoGuid(contextBaby.getPhotoGuid());
        srcLocalDbBaby.setDeleted(contextBaby.getDeleted());

        // Dirty 0 marks the row as in step with the server, which keeps it out of
        // getCurrentUserOwnedBabiesThatAreDirty.
        srcLocalDbBaby.setDirty(0);

        try
        {
          // On this path prebirth comes straight from the new dob: true only when the dob is after
          // now.
          srcLocalDbBaby.setPrebirth(isDatePreBirth(srcLocalDbBaby.getDobAsDate()));
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }

        srcLocalDbBaby.save();

        // babyListCache is an earlier copy of a baby. The "baby_dob_changed" broadcast is sent
        // only when it has the same dependent id as the server baby and a different dob.
        if (babyListCache != null && babyListCache.getDependentId() != null && contextBaby.getDependentId() != null)
        {
          if (babyListCache.getDependentId().equals(contextBaby.getDependentId()) && babyListCache.getDob() != contextBaby.getDob())
          {
            context.sendBroadcast(new Intent("baby_dob_changed"));
          }
        }
      }
      else
      {
        // Insert path: the server baby becomes a new row under the plain stored email, not the
        // encrypted one, with prebirth taken from its dob and dirty cleared.
        String username = Settings.singleton(context).getSetting("preference_user_email", "");

        try
        {
          contextBaby.setPrebirth(isDatePreBirth(contextBaby.getDobAsDate()));
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }

        contextBaby.setUsername(username);
        contextBaby.setDirty(0);
        contextBaby.save();
      }
    }
  }

  /**
   * Copies the dependent id, the optional relationship and color, the photo guid and the deleted
   * flag onto the local row, and saves it with dirty cleared. Name and dob stay unchanged, and
   * prebirth goes through handlePreBirth rather than being set directly.
   */
  private static void updateLocalBaby(Babies contextBaby, Babies matchingScreenNameAndDobAlreadySavedLocally)
  {
    matchingScreenNameAndDobAlreadySavedLocally.setDependentId(contextBaby.getDependentId());

    if (contextBaby.getRelationship() != null)
    {
      matchingScreenNameAndDobAlreadySavedLocally.setRelationship(contextBaby.getRelationship());
    }

    if (contextBaby.getColor() != null)
    {
      matchingScreenNameAndDobAlreadySavedLocally.setColor(contextBaby.getColor());
    }

    try
    {
      handlePreBirth(matchingScreenNameAndDobAlreadySavedLocally);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    matchingScreenNameAndDobAlreadySavedLocally.setPhotoGuid(contextBaby.getPhotoGuid());
    matchingScreenNameAndDobAlreadySavedLocally.setDeleted(contextBaby.getDeleted());

    matchingScreenNameAndDobAlreadySavedLocally.setDirty(0);
    matchingScreenNameAndDobAlreadySavedLocally.save();
  }

  private static void handlePreBirth(Babies baby)
  {
    // A future dob sets prebirth true. A past or null dob sets it false, except for an owned baby
    // already marked prebirth, which stays true. For example, an owned baby with prebirth true and
    // yesterday's dob stays true, while the same baby not owned becomes false.
    if (isDatePreBirth(baby.getDobAsDate()))
    {
      baby.setPrebirth(true);
    }
    else if (!isOwnerAndWillToggleFalse(baby))
    {
      baby.setPrebirth(false);
    }
  }

  /**
   *
   * @param baby - the baby to check
   * @return - true if the baby is owned and currently marked as prebirth; such a baby keeps its
   *           prebirth state instead of having it toggled based on dob
   */
  private static boolean isOwnerAndWillToggleFalse(Babies baby)
  {
    return baby.isOwner() && baby.getPrebirth();
  }

  private static boolean isDatePreBirth(Date dob)
  {
    Date today = new Date();
    // A null dob counts as not prebirth. The check uses the device clock at call time, so a dob
    // equal to now is not prebirth.
    return ( (dob != null) ? dob.after(today) : false);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Retrieves the current user's owned babies that have no dependent id yet
  public static List<Babies> getCurrentUserBabiesNoDependentId(Context context)
  {
    // Filters the owned list, which still includes deleted rows, down to the babies whose
    // dependent id is null or empty.
    List<Babies> babies = new ArrayList<Babies>();

    for (Babies baby : getCurrentUserBabiesThatAreOwned(context))
    {
      if (baby.getDependentId() == null || baby.getDependentId().isEmpty())
      {
        babies.add(baby);
      }
    }

    return babies;
  }

  // Retrieves a list of babies owned by the current user
  public static List<Babies> getCurrentUserBabiesThatAreOwned(Context context)
  {
    Settings settings = Settings.singleton(context);
    String user_email = settings.getSetting("preference_user_email", "");

    // Babies may be stored under the plain or the encrypted email
    String encEmail = "";
    try
    {
      encEmail = SimpleCrypto.encrypt("BelteNex", user_email);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Ownership is matched with owner like "Y", and deleted rows are included, unlike the next
    // method.
    return Babies.findBabies(Application.get().getDatabaseManager(),
        "(username = ? COLLATE NOCASE OR username = ? COLLATE NOCASE)" +
            " and owner like \"Y\"", new String[]{user_email, encEmail});
  }


  public static List<Babies> getCurrentUserBabiesThatAreOwnedAndNotDeleted(Context context)
  {
    Settings settings = Settings.singleton(context);
    String user_email = settings.getSetting("preference_user_email", "");

    // Babies may be stored under the plain or the encrypted email
    String encEmail = "";
    try
    {
      encEmail = SimpleCrypto.encrypt("BelteNex", user_email);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return Babies.findBabies(Application.get().getDatabaseManager(),
        "(username = ? COLLATE NOCASE OR username = ? COLLATE NOCASE)" +
            " and owner like \"Y\"" + " AND is_deleted = 0", new String[]{user_email, encEmail});
  }


  ////////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////////

  public static List<CalendarRow> getCurrentBabyDaysWithDiapers(Context context)
  {
    // Uses "1" when no baby has been saved as selected. Integer.parseInt throws
    // NumberFormatException if the stored value is not an integer.
    String currentBabyId = Settings.singleton(context).getSetting("preference_selected_baby", "1");
    return Babies.getDiaperEntriesOnlyByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(currentBabyId));
  }

  public static List<CalendarRow> getCurrentBabyDaysWithFeeding(Context context)
  {
    String currentBabyId = Settings.singleton(context).getSetting("preference_selected_baby", "1");
    return Babies.getFeedingTrackerDaysWithDataByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(currentBabyId));
  }

  public static List<CalendarRow> getCurrentBabyDaysWithNursing(Context context)
  {
    String currentBabyId = Settings.singleton(context).getSetting("preference_selected_baby", "1");
    return Babies.getNursingDaysWithDataByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(currentBabyId));
  }

  public static List<CalendarRow> getCurrentBabyDaysWithSleep(Context context)
  {
    String currentBabyId = Settings.singleton(context).getSetting("preference_selected_baby", "1");
    return Babies.getSleepEntriesOnlyByBabyId(Application.get().getDatabaseManager(), Integer.parseInt(currentBabyId));
  }

  ////////////////////////////////////////////////////////////////////////////////
  ///// PREFS
  ////////////////////////////////////////////////////////////////////////////////

  ///// BABIES

  // Retrieves the currently selected baby
  public static Babies getCurrentBaby(Context context)
  {
    String selectedBabyId = Settings.singleton(context).getSetting("preference_selected_baby", "1");
    // Looks up the selected _id with the same "1" default as the calendar queries.
    return Babies.findOneBy(Application.get().getDatabaseManager(), null, "_id", selectedBabyId);
  }

  // Sets the currently selected baby
  public static void setCurrentBaby(Context context, String babyId)
    // Store by Babies.getId
  {
    // A null context or null id returns without changing the saved selection.
    if (context == null || babyId == null)
    {
      return;
    }

    Settings.singleton(context).saveSetting("preference_selected_baby", babyId);
  }

  public static void setCurrentBaby(Context context, Babies baby)
  {
    if (context == null || baby == null)
    {
      return;
    }

    // Saves the local id as decimal text so that getCurrentBaby can look it up by _id.
    Settings.singleton(context).saveSetting("preference_selected_baby", baby.getId() + "");
  }


  ////////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////////

  public static List<Babies> getCurrentUserOwnedBabiesThatAreDirty(Context context)
  {
    // A null context gives an empty list. Any dirty value of 1 or more counts, and owned rows
    // marked deleted are included.
    List<Babies> ownedBabies = new ArrayList<Babies>();

    if (context != null)
    {
      for (Babies baby : getCurrentUserBabiesThatAreOwned(context))
      {
        if (baby.getDirty() >= 1)
        {
          ownedBabies.add(baby);
        }
      }
    }

    return ownedBabies;
  }

  public static List<String> getDeletedBabiesDependentIdsForCurrentOwner(Context context)
  {
    List<String> profileIds = new ArrayList<String>();
    String user_email = Settings.singleton(context).getSetting("preference_user_email", "");

    // Deleted babies are stored under the encrypted email
    String encEmail = "";
    try
    {
      encEmail = SimpleCrypto.encrypt("BelteNex", user_email);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Matches the encrypted email only and exactly, without COLLATE NOCASE, unlike the baby
    // queries, which also try the plain email.
    List<DeletedBabies> deletedBabies = DeletedBabies.findDeletedBabies(
        Application.get().getDatabaseManager(),
        "username = ?",
        new String[]{encEmail});

    for (DeletedBabies deletedBaby : deletedBabies)
    {
      profileIds.add(deletedBaby.getDependentId());
    }

    return profileIds;
  }

  public static void addDeletedBabyWithCurrentUser(Context context, String dependentId)
  {
    String user_email = Settings.singleton(context).getSetting("preference_user_email", "");

    // Deleted babies are stored under the encrypted email
    String encEmail = "";
    try
    {
      encEmail = SimpleCrypto.encrypt("BelteNex", user_email);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }


    // Each call saves a new record; cleanDeletedBabies removes one record for each dependent id it
    // is given.
    DeletedBabies toDelete = new DeletedBabies(Application.get().getDatabaseManager());
    toDelete.setDependentId(dependentId);
    toDelete.setUsername(encEmail);

    toDelete.save();
  }

  public static void cleanDeletedBabies(List<String> profileIds)
  {
    if (profileIds != null)
    {
      for (String profileId : profileIds)
      {
        // The lookup ignores the username, so a matching record saved under any user is removed.
        final DeletedBabies deletedBaby = getDeletedBabyWithDependentId(profileId);
        if (deletedBaby != null) deletedBaby.delete();
      }
    }
  }

  public static boolean isCurrentBabyDeleted(Context context)
  {
    boolean isDeleted = false;
    Babies baby = getCurrentBaby(context);

    if (baby != null)
    {
      // Any positive deleted flag counts as deleted; when the selected baby's row is not found,
      // the result is false.
      isDeleted = baby.getDeleted() > 0 ? true : false;
    }

    return isDeleted;
  }

  // Retrieves a baby by Screen Name and DOB
  public static Babies getBaby(Context context, String screenName, long dob)
  {
    // Returns the first of several matches, or null when there are none; the search covers only
    // the current user's non-deleted rows.
    List<Babies> babies = getCurrentUserBabies(context, "screen_name LIKE ? AND dob = ? AND is_deleted = 0",
        new String[]{screenName, String.valueOf(dob)});

    if (babies.size() >= 1)
    {
      return babies.get(0);
    }

    return null;
  }


}
