/*
 * Keeps a page-accumulated list of item infos and a next-page mark, and works out for each list
 * position whether it is shown as a plain article row or as an image row. append adds a page and
 * update replaces the list; both rebuild the position map. The constructors leave the map empty
 * until updateModule runs, and the ignore annotation keeps it out of JSON.
 */
package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"viewPositionToType"})
public class MobileReaderModule {
    private List<MobileItemInfo> itemInfos;
    private long nextPageMark;

    public static final int TYPE_ARTICLE_ITEM = 0;
    public static final int TYPE_ARTICLE_IMGAES_ITEM = 1;
    // Maps each list index to one of the two TYPE_ constants; it is rebuilt from scratch by
    // updateModule.
    private Map<Integer, Integer> viewPositionToType;
    // The minimum thumbnail count for an item to be shown as an image row.
    public static final int NUM_IMAGES_THRESHOLD = 3;

    public MobileReaderModule() {
        itemInfos = new ArrayList<MobileItemInfo>();
        viewPositionToType = new HashMap<Integer, Integer>();
    }

    public MobileReaderModule(List<MobileItemInfo> itemInfos, long nextPageMark) {
        this.itemInfos = itemInfos;
        this.nextPageMark = nextPageMark;
        this.viewPositionToType = new HashMap<Integer, Integer>();
    }

    public List<MobileItemInfo> getItemInfos() {
        return itemInfos;
    }

    public void append(MobileReaderModule module) {
        itemInfos.addAll(module.getItemInfos());
        nextPageMark = module.getNextPageMark();
        updateModule();
    }

    public long getNextPageMark() {
        return nextPageMark;
    }

    // A mark of -1 means there is no further page.
    public boolean hasNext() {
        return nextPageMark != -1;
    }

    public void update(MobileReaderModule module) {
        // Takes the other module's list itself rather than a copy, so later appends also change
        // that list.
        this.itemInfos = module.itemInfos;
        this.nextPageMark = module.nextPageMark;
        updateModule();
    }

    public Map<Integer, Integer> getViewPositionToType() {
        return viewPositionToType;
    }

    // Walks the list in order. An image row is considered only where the index is six past the
    // last image row, so the first candidate is index 6, because imagesPosition starts at 0. If
    // the item there has at least three thumbnails it becomes an image row. Otherwise it stays a
    // text row, and the next item with enough thumbnails becomes the image row and restarts the
    // count. Example: if index 6 has one thumbnail and index 8 has four, index 8 is the image row
    // and the next candidate is 14.
    public void updateModule() {
        viewPositionToType.clear();

        boolean imagesState = false;
        int imagesPosition = 0;
        for (int i = 0; i < itemInfos.size(); ++i) {

            // if we are in the combination state, alway insert one img item
            // only then we can go out of this state
            if (imagesState && itemInfos.get(i).getThumbnailUrls().size() >= NUM_IMAGES_THRESHOLD) {
                viewPositionToType.put(i, TYPE_ARTICLE_IMGAES_ITEM);
                imagesPosition = i;
                imagesState = false;
                continue;
            }

            // normal state for 5 text items
            if (i - imagesPosition == 6) {

                if (itemInfos.get(i).getThumbnailUrls().size() >= NUM_IMAGES_THRESHOLD) {
                    viewPositionToType.put(i, TYPE_ARTICLE_IMGAES_ITEM);
                    imagesPosition = i;
                    imagesState = false;
                } else {
                    // enter combination state
                    viewPositionToType.put(i, TYPE_ARTICLE_ITEM);
                    imagesState = true;
                }
            } else {
                viewPositionToType.put(i, TYPE_ARTICLE_ITEM);
            }
        }
    }
}
