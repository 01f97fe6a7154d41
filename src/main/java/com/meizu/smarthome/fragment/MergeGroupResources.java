/*
 * Maps each mode of the group dialogs to a row of string and drawable resource ids, so the same
 * pages can show create, add or merge wording.
 */
package com.meizu.smarthome.fragment;

import com.meizu.smarthome.R;

public class MergeGroupResources {

    public static final int RES_INDEX_MERGING_TITLE = 0;

    public static final int RES_INDEX_PICK_TITLE = 1;
    public static final int RES_INDEX_PICK_SUMMARY = 2;
    public static final int RES_INDEX_PICK_DESC = 3;
    public static final int RES_INDEX_PICK_BTN = 4;
    public static final int RES_INDEX_PICK_IMG = 5;

    public static final int RES_INDEX_MERGE_FAILED = 6;
    public static final int RES_INDEX_MERGE_RETRY = 7;

    private int mMode;

    /**
     * Rows are chosen by mode and columns by the RES_INDEX constants; for example, mode 1 with
     * RES_INDEX_MERGE_RETRY gives R.string.retry_add. The merge row holds 0 for the pick entries,
     * so that mode has no pick text or image.
     */
    private int[][] res = {
            {
                    R.string.group_creating,
                    R.string.create_group,
                    R.string.create_group_desc,
                    R.string.pick_group_desc,
                    R.string.create,
                    R.drawable.img_pick_mesh_devices_to_create,
                    R.string.create_group_failed,
                    R.string.retry_create
            },
            {
                    R.string.group_adding_devices,
                    R.string.group_add_device,
                    R.string.group_add_devices_desc,
                    R.string.pick_devices_desc,
                    R.string.add,
                    R.drawable.img_pick_mesh_devices_to_add,
                    R.string.group_add_devices_failed,
                    R.string.retry_add
            },
            {
                    R.string.group_merging,
                    0,
                    0,
                    0,
                    0,
                    0,
                    R.string.merge_group_failed,
                    R.string.retry_merge
            },
    };

    public MergeGroupResources(int mode){
        mMode = mode;
    }

    public int get(int resIndex) {
        // There is no range check: a mode outside 0 to 2 or an index outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        return res[mMode][resIndex];
    }

    /**
     * 0: create group, 1: add devices, 2: merge groups
     */
    public int mode() {
        return mMode;
    }
}
