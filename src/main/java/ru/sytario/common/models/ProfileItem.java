package ru.sytario.common.models;

import java.util.Arrays;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.tools.GlobalVar;

/**
 * One profile row: the videos of the GlobalVar list named key ("fav", "history", "next"), newest
 * first. adapter must be set before load().
 */
public class ProfileItem {
    public int id;
    public String name;
    public String key;
    public String emptyText;
    public DataObjectAdapter adapter;

    /**
     * The card an empty list shows, with its message.
     */
    public static class ProfileItemEmpty extends DataObject {
        public String empty;

        public ProfileItemEmpty(String empty) {
            this.empty = empty;
        }
    }

    public ProfileItem(int id, String name, String key, String emptyText) {
        this.id = id;
        this.name = name;
        this.key = key;
        this.emptyText = emptyText;
    }

    /**
     * An empty list shows its ProfileItemEmpty card at once. Otherwise every video is loaded from
     * the server, and the row shows the videos loaded so far, newest first (GlobalVar keeps a list
     * oldest first); one that fails to load is left out.
     */
    public void load() {
        String[] ids = GlobalVar.GlobalVars().getFav(key);
        if (ids.length == 0) {
            adapter.setData(new DataObject[]{new ProfileItemEmpty(emptyText)});
            return;
        }
        final ApiVideo[] videos = new ApiVideo[ids.length];
        for (int i = 0; i < ids.length; i++) {
            final int pos = ids.length - 1 - i;
            ApiVideo.load(Integer.parseInt(ids[i]), new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject object) {
                    videos[pos] = ((ApiPlay) object).getVideo();
                    int n = 0;
                    DataObject[] loaded = new DataObject[videos.length];
                    for (ApiVideo video : videos) {
                        if (video != null) loaded[n++] = video;
                    }
                    adapter.setData(Arrays.copyOf(loaded, n));
                }

                @Override
                public void onError(int code) {
                }
            });
        }
    }
}
