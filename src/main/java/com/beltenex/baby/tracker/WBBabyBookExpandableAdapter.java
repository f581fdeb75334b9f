/*
 * Feeds an expandable list in which each group is one memory and its children are that memory's
 * photos and videos for the baby id held in the selected-baby setting. getGroupView queries the
 * count and the newest date from the database on every bind. getChildrenCount loads a group's
 * media, sorts it newest first and caches it by group position; getChild and the child click
 * handler read that cache. Tapping a child packs the whole group's media into parallel lists and
 * starts the memory browser for a result. The last child of a group shows a footer that posts a
 * local message carrying the memory id.
 */
package com.beltenex.baby.tracker;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltenex.baby.Application;
import com.beltenex.baby.R;
import com.beltenex.baby.database.DbManager;
import com.beltenex.baby.database.objects.Babies;
import com.beltenex.baby.database.objects.Memories;
import com.beltenex.baby.database.objects.Photos;
import com.beltenex.baby.database.objects.Videos;
import com.beltenex.baby.database.objects.base.MediaObject;
import com.beltenex.baby.memoryBrowser.MemoryBrowserActivity;
import com.beltenex.baby.photo.service.DownloadReceiverHelper;
import com.beltenex.baby.utils.AssociationMaskInterface;
import com.beltenex.baby.utils.BabyUtils;
import com.beltenex.baby.utils.ImageUtil;
import com.beltenex.baby.utils.Settings;
import com.beltenex.baby.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WBBabyBookExpandableAdapter extends BaseExpandableListAdapter
    implements AssociationMaskInterface {

  // List of memories
  private List<Memories> groupData;

  // Group position -> List of photos/videos
  private Map<Integer, List<MediaObject>> groupToMemories = new HashMap<Integer, List<MediaObject>>();
  /**
   * Used to inflate views and resolve resources, and cast to BabyBookMemoryListActivity in the
   * child click to start the browser, so taps only work when the adapter is built with that
   * activity.
   */
  private Context context;
  private DbManager dbManager;

  /**
   * Only stored and returned through setLastClickedMemory and getLastMemoryClicked; nothing else
   * in this adapter reads it.
   */
  private int lastClickedMemoryId;

  /**
   * Tracking values supplied by the setters: the first three become the browser intent extras
   * pageName, prop37 and prop38, and prop20 is written to the beacon on a child tap.
   */
  private String pageName;
  private String superCenterName;
  private String healthCenterName;
  private String prop20;

  /**
   * May be null; it is passed to BabyUtils.shouldDownloadMedia, and null counts as write access
   * when deciding whether to show the add-another-memory button.
   */
  private Babies currentBaby;

  /**
   * Optional; when null, a missing photo thumbnail is not requested for download and the
   * placeholder stays.
   */
  private DownloadReceiverHelper mHelper;

  // Arrow size as inflated from the group layout, used to undo the empty-memory shrink.
  private int arrowWidth;
  private int arrowHeight;


  /**
   * A null list becomes an empty list so getGroupCount returns 0; a non-null list is kept by
   * reference, not copied.
   */
  public WBBabyBookExpandableAdapter(Context context, List<Memories> list, Babies baby,
      DownloadReceiverHelper helper, DbManager dbManager) {
    this.context = context;
    this.groupData = list == null ? new ArrayList<Memories>() : list;
    mHelper = helper;
    currentBaby = baby;
    this.dbManager = dbManager;
  }

  /**
   * With 3 cached items, positions 0 to 2 return an item, while 3, a negative position or an
   * uncached group return null.
   */
  @Override
  public Object getChild(int groupPosition, int childPosition) {
    // Children are only known once getChildrenCount has cached them for the group.
    List<MediaObject> photosAndVideos = groupToMemories.get(groupPosition);
    if (photosAndVideos != null
        && !(childPosition < 0 || childPosition > photosAndVideos.size() - 1)) {
      return photosAndVideos.get(childPosition);
    }
    return null;
  }

  /**
   * Every child reports id 0; hasStableIds returns false, so the list does not rely on these ids.
   */
  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return 0;
  }

  /**
   * When getChild returns null the row is returned without any of its views being updated.
   */
  @Override
  public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {

    if (convertView == null) {
      convertView = View.inflate(context, R.layout.memory_child_list_item, null);
    }

    final Object obj = getChild(groupPosition, childPosition);
    if (obj instanceof MediaObject) {
      // Anything that is not a Videos gets the photo icon.
      boolean isVideo = obj instanceof Videos;
      if (isVideo) {
        ((ImageView) convertView.findViewById(R.id.camera)).setImageDrawable(context.getResources()
            .getDrawable(R.drawable.icon_memory_video));

      } else {
        ((ImageView) convertView.findViewById(R.id.camera)).setImageDrawable(context.getResources()
            .getDrawable(R.drawable.icon_memory_photo));
      }
      MediaObject mediaObject = (MediaObject) obj;

      // Passed to DateFormat.format as milliseconds since the epoch.
      long timestamp = mediaObject.getTimestamp();

      // add the date of creation
      ((TextView) convertView.findViewById(R.id.date)).setText(DateFormat.format("MMM dd, yyyy",
          timestamp));

      View container = convertView.findViewById(R.id.child_content);


      // add the image
      if (isVideo) {
        ((ImageView) container.findViewById(R.id.camera)).setImageResource(R.drawable.icon_memory_video);

      } else {
        ((ImageView) container.findViewById(R.id.camera)).setImageResource(R.drawable.icon_memory_photo);

      }

      ((ImageView) container.findViewById(R.id.thumbnail)).setImageDrawable(getDrawable(context,
          mediaObject));



      // add click listener for child
      container.setOnClickListener(null);
      // Each bind that has a media object installs a fresh listener that captures this bind's
      // group and child positions.
      container.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Read from the cache filled by getChildrenCount, so the browser gets the list as it was
          // when the group was last counted.
          List<MediaObject> memories = groupToMemories.get(groupPosition);
          ArrayList<Boolean> isPhoto = new ArrayList<Boolean>();
          ArrayList<String> photos = new ArrayList<String>();
          ArrayList<Integer> memoryIds = new ArrayList<Integer>();
          // photos, isPhoto and memoryIds are parallel lists with one entry per media object at the
          // same index. Anything that is not a Videos is cast to Photos.
          for (MediaObject temp : memories) {
            if (temp instanceof Videos) {
              photos.add(((Videos) temp).getLocalUrl());
              isPhoto.add(new Boolean(false));
            } else {
              photos.add(((Photos) temp).getLargeUrl());
              isPhoto.add(new Boolean(true));
            }

            // The id is narrowed from long to int.
            memoryIds.add((int) temp.getId());
          }

          Intent intent = new Intent(context, MemoryBrowserActivity.class);

            intent.putExtra("pageName", pageName);
            intent.putExtra("prop37", superCenterName);
            intent.putExtra("prop38", healthCenterName);
            // BROSWER_START is the tapped child's index, which lines up with the same index in the
            // three parallel lists because they follow the cached order.
            intent.putExtra("com.beltenex.baby.BROWSER_PHOTOS", photos)
                .putExtra("com.beltenex.baby.MEDIA_TYPE", isPhoto)
                .putExtra("com.beltenex.baby.ASSOCIATION_MASK", getFlag())
                .putExtra("com.beltenex.baby.BROSWER_START", childPosition);
            intent.putExtra("com.beltenex.baby.BROWSER_IDS", memoryIds);

          // prop20 must have been set through setP20 before a tap. Its "_id-" is replaced
          // with the memory id, e.g. "x_id-s" becomes "x_42-s" for memory 42.
          Application.get().getmBeacon()
              .put("prop20", prop20.replace("_id-", "_" + ((MediaObject) obj)
                  .getMemoryId() + "-"));

          ((BabyBookMemoryListActivity) context).startActivityForResult(intent,
              1009);

        }

      });

      // Check if this child is the last in this group & display the 'Add Another Memory' button.
      // We show this button at the end of the 'group' not the end of the overall list.
      View footer = convertView.findViewById(R.id.child_footer);
      // Cleared first so a recycled row that was once last does not keep the listener for an
      // earlier memory.
      footer.setOnClickListener(null);
      footer.setVisibility(isLastChild ? View.VISIBLE : View.GONE);

      if (isLastChild) {
        footer.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // The message has what 0 and the memory id as obj, handed to the application's local
            // message channel.
            Application.get().sendLocalMessage(
                Message.obtain(null, 0, ((MediaObject) obj).getMemoryId()));
          }
        });

      }
      // A null baby counts as writable, so the button shows unless a baby is known to lack write
      // access.
      if (currentBaby == null || currentBaby.hasWriteAccess()) {
        convertView.findViewById(R.id.memory_child_list_item_add_another_memory).setVisibility(
            View.VISIBLE);
      } else {
        convertView.findViewById(R.id.memory_child_list_item_add_another_memory).setVisibility(
            View.GONE);

      }
    }
    return convertView;
  }

  /**
   * Loads the local thumbnail through ImageUtil.getAssetImage and falls back to a placeholder
   * ColorDrawable, so the thumbnail view never receives null. Only photos trigger a download of a
   * missing thumbnail; videos just get the placeholder.
   */
  private Drawable getDrawable(Context c, MediaObject mediaObject) {
    if (mediaObject instanceof Videos) {
      Uri thumbnailUri = Uri.parse(((Videos) mediaObject).getThumbnailLocalUrl());
      Drawable ret = ImageUtil.getAssetImage(c, thumbnailUri, 1);
      return ret == null ? new ColorDrawable(ViewUtil.getPlaceHolderColor()) : ret;
    }
    Photos photo = ((Photos) mediaObject);
    Drawable ret = ImageUtil.getAssetImage(c, Uri.parse(photo.getThumbnailLocalUrl()), 1);

    if (ret == null) {

      // start the download if it hasn't already begun
      if (BabyUtils.shouldDownloadMedia(context, currentBaby)) {
        try {
          if (mHelper != null) {
            // Any exception from the request is caught and dropped, and the placeholder is
            // returned either way.
            mHelper.requestDownload(context, photo);
          }
        } catch (Exception e) {

        }
      }

      return new ColorDrawable(ViewUtil.getPlaceHolderColor());
    }
    return ret;
  }

  /**
   * Loads the photos/videos of the group and caches them for getChild and the click handler.
   */
  @Override
  public int getChildrenCount(int groupPosition) {
    // Each call queries the database again and replaces the cache entry for this position.
    final List<MediaObject> memories = getChildren(groupData.get(groupPosition));
    groupToMemories.put(groupPosition, memories);
    return memories.size();
  }

  /**
   * Both queries filter by memory id and by the selected-baby setting parsed as an int with
   * default "1"; a non-numeric setting makes parseInt throw NumberFormatException. Photos are
   * added before videos, then the merged list is sorted.
   */
  private List<MediaObject> getChildren(Memories memory) {
    List<MediaObject> list = new ArrayList<MediaObject>();
    int memId = (int) memory.getId();
    List<Photos> photos =
        Photos.getPhotoListWMemoryId(
            dbManager,
            memId,
            Integer.parseInt(Settings.singleton(context).getSetting(
                "preference_selected_baby", "1")));

    List<Videos> videos =
        Videos.getVideoListWMemoryId(dbManager, memId, Integer.parseInt(Settings.singleton(context)
            .getSetting("preference_selected_baby", "1")));
    list.addAll(photos);
    list.addAll(videos);


    // Newest first
    Collections.sort(list, new Comparator<MediaObject>() {
      // Compares explicitly instead of subtracting, so long differences cannot overflow into an
      // int; lhs 2000 against rhs 1000 returns -1, putting 2000 first. Collections.sort is stable,
      // so photos stay ahead of videos that share a timestamp.
      @Override
      public int compare(MediaObject lhs, MediaObject rhs) {
        if (lhs.getTimestamp() > rhs.getTimestamp()) {
          return -1;
        } else if (lhs.getTimestamp() < rhs.getTimestamp()) {
          return 1;
        }

        return 0;
      }
    });

    return list;
  }

  /**
   * Returns null for every position; the memory id is available through getGroupId and the row
   * tag.
   */
  @Override
  public Object getGroup(int groupPosition) {
    return null;
  }

  @Override
  public int getGroupCount() {
    return groupData.size();
  }

  /**
   * An out-of-range position gives 0 instead of throwing.
   */
  @Override
  public long getGroupId(int groupPosition) {
    if (groupPosition < 0 || groupPosition > groupData.size() - 1) {
      return 0;
    }
    return groupData.get(groupPosition).getId();
  }

  /**
   * Count and date come from direct queries, separate from the children cache, so a group shows
   * its count before it has ever been expanded.
   */
  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {
    View itemView;
    // The arrow size is read only from freshly inflated rows, because a recycled row's params may
    // already hold the shrunk size.
    if (convertView == null) {
      itemView = View.inflate(context, R.layout.memory_group_list_item, null);
      ViewGroup.LayoutParams inflatedArrow = itemView.findViewById(R.id.arrow).getLayoutParams();
      arrowWidth = inflatedArrow.width;
      arrowHeight = inflatedArrow.height;
    } else {
      itemView = convertView;
    }

    Memories memory = groupData.get(groupPosition);

    int memId = (int) memory.getId();

    String title = memory.getTitle();

    ((TextView) itemView.findViewById(R.id.title)).setText(title);

    // Grab the photo count for this memory
    long photoCount =
        Photos.getCount(dbManager, "memory_id=" + memId + " and baby_id = "
            + Integer.parseInt(Settings.singleton(context).getSetting(
                "preference_selected_baby", "1"))
            + " and is_deleted = 0");
    // Same filter as the photo count: this memory, the selected baby and not deleted.
    long videoCount =
        Videos.getCount(dbManager, "memory_id=" + memId + " and baby_id = "
            + Integer.parseInt(Settings.singleton(context).getSetting(
                "preference_selected_baby", "1"))
            + " and is_deleted = 0");
    long count = photoCount + videoCount;

    // single-case handling: if zero count, then display just add another memory button and title
    // only, otherwise display list
    // of associated photos / videos
    if (count == 0) {
      // Empty memory: hide count and date, disable the arrow and shrink it to 10 dp wide by 15 dp
      // tall, converted to pixels for the screen density.
      itemView.findViewById(R.id.count).setVisibility(View.GONE);
      itemView.findViewById(R.id.checkmark).setSelected(false);
      itemView.findViewById(R.id.date).setVisibility(View.GONE);
      itemView.findViewById(R.id.arrow).setEnabled(false);
      itemView.findViewById(R.id.arrow).setSelected(false);
      // The params object is changed in place without setLayoutParams; the other branch restores
      // the saved size and calls setLayoutParams.
      ViewGroup.LayoutParams x = itemView.findViewById(R.id.arrow).getLayoutParams();
      x.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context
          .getResources().getDisplayMetrics());
      x.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context
          .getResources().getDisplayMetrics());

      itemView.findViewById(R.id.custom_groups_title).setVisibility(View.GONE);
      itemView.findViewById(R.id.main_header).setVisibility(View.VISIBLE);

    } else {
      itemView.findViewById(R.id.checkmark).setSelected(true);
      TextView countTextView = (TextView) itemView.findViewById(R.id.count);
      countTextView.setVisibility(View.VISIBLE);
      TextView dateView = (TextView) itemView.findViewById(R.id.date);
      dateView.setVisibility(View.VISIBLE);
      // For example, 99 shows "99" and 150 shows "99+".
      countTextView.setText(count <= 99 ? count + "" : "99+");
      // Limit us to "99+"

      Photos newestPhoto =
          Photos.findOneBy(dbManager, "timestamp DESC", "memory_id", "" + memId, "baby_id",
              Settings.singleton(context).getSetting("preference_selected_baby", "1"), "is_deleted", "0");
      Videos newestVideo =
          Videos.findOneBy(dbManager, "timestamp DESC", "memory_id", "" + memId, "baby_id",
              Settings.singleton(context).getSetting("preference_selected_baby", "1"), "is_deleted", "0");
      // Shows the later of the two newest timestamps; a photo at 5000 and a video at 7000 show the
      // video's date.
      if (newestVideo != null && newestPhoto != null) {
        Long timestamp = newestPhoto.getTimestamp() > newestVideo.getTimestamp() ?
            newestPhoto.getTimestamp() : newestVideo.getTimestamp();
        dateView.setText(DateFormat.format("MMM dd, yyyy", timestamp));
      } else {
        // When only one kind is found its timestamp is used; if both lookups return null the date
        // formats timestamp 0.
        Long timestamp = 0L;
        if (newestVideo == null && newestPhoto != null) {
          timestamp = newestPhoto.getTimestamp();
        } else if (newestVideo != null) {
          timestamp = newestVideo.getTimestamp();
        }
        dateView.setText(DateFormat.format("MMM dd, yyyy", timestamp));
      }
      itemView.findViewById(R.id.arrow).setEnabled(true);
      // Arrow selection mirrors whether the group is expanded.
      itemView.findViewById(R.id.arrow).setSelected(isExpanded);
      ViewGroup.LayoutParams arrowParams = itemView.findViewById(R.id.arrow).getLayoutParams();
      // Restores the size captured at inflation, undoing a shrink left on a recycled row.
      arrowParams.width = arrowWidth;
      arrowParams.height = arrowHeight;
      itemView.findViewById(R.id.arrow).setLayoutParams(arrowParams);
      itemView.findViewById(R.id.custom_groups_title).setVisibility(View.GONE);
      itemView.findViewById(R.id.main_header).setVisibility(View.VISIBLE);
    }

    itemView.setTag(memId);

    return itemView;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    // Children are not selectable; taps are handled by the content and footer listeners set in
    // getChildView.
    return false;
  }

  /**
   * Cached children stay keyed by the old positions until getChildrenCount runs again for each
   * group.
   */
  public void updateData(List<Memories> memories) {
    this.groupData = memories == null ? new ArrayList<Memories>() : memories;
    notifyDataSetChanged();
  }

  public void setLastClickedMemory(int memId) {
    lastClickedMemoryId = memId;

  }

  public int getLastMemoryClicked() {
    return lastClickedMemoryId;
  }

  public void setPageName(String pageName) {
    this.pageName = pageName;
  }

  public void setSuperCenterName(String name) {
    this.superCenterName = name;
  }

  public void setHealthCenterName(String name) {
    this.healthCenterName = name;
  }

  /**
   * If the value lacks "_id-", the replace done on a child tap leaves it unchanged.
   */
  public void setP20(String prop20) {
    this.prop20 = prop20;
  }

  /**
   * This value is sent with each browser launch as ASSOCIATION_MASK.
   */
  @Override
  public int getFlag() {
    return 1;
  }

}
