/*
 * Describes one cloud feature entry (numeric type, icon URL and title), with value equality over
 * all three fields and a natural order by type.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import java.util.Objects;

@Keep
public class UserCloudConfigBean implements Comparable<UserCloudConfigBean>{
    /**
     * 云功能 ID
     */
    public int cloudType;
    /**
     * 跳转页面图标URL
     */
    public String icon;
    /**
     * 标题
     */
    public String title;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserCloudConfigBean that = (UserCloudConfigBean) o;
        return cloudType == that.cloudType &&
                Objects.equals(icon, that.icon) &&
                Objects.equals(title, that.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cloudType, icon, title);
    }

    /**
     * Orders ascending by cloudType: types 3 and 5 give 3 - 5 = -2, so 3 sorts first. Equal types
     * compare as 0 even when icon or title differ.
     */
    @Override
    public int compareTo(UserCloudConfigBean o) {
        return this.cloudType - o.cloudType;
    }
}
