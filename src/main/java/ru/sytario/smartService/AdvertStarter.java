/*
 * Plays a sequence of advert blocks for one video and reports once the whole sequence is over. Run
 * loads the advert places for a type, builds the custom key map from the video and starts at block
 * 0. RunAdvert plays the current block through the shared Manger instance. Its callback either
 * advances blockID and calls RunAdvert again, or after the last block notifies Player and the
 * global action bus before calling the caller's AdvertEvent. A result with stop set pauses the
 * chain on an exit dialog instead of advancing.
 */
package ru.sytario.smartService;

import android.content.DialogInterface;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.models.Access;
import ru.sytario.common.models.AdvertPlace;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.smartService.model.AdvertData;
import ru.sytario.smartService.model.AdvertResult;

public class AdvertStarter {
    protected AdvertPlace[] adverts;
    protected ApiVideo _data;
    /**
     * Index into adverts of the block being played; Run and the dialog's second button reset it to
     * 0.
     */
    protected Integer blockID;
    protected String adv_cat_id;
    protected Map<Integer, Integer> custom;

    public interface AdvertEvent {
        void destroy(AdvertResult result);
    }

    public void Run(Integer adType, ApiVideo data, String _adv_cat_id, final AdvertEvent totalResult) {
        adv_cat_id = _adv_cat_id;
        adverts = Access.self.adverts(adType);
        _data = data;
        custom = new HashMap<>();

        custom.put(13, data.rightholder);
        custom.put(15, data.src_id);
        custom.put(42, data.channel_id);
        custom.put(43, data.category_id);

        blockID = 0;
        // adverts must hold at least one place, since block 0 is read without a length check.
        RunAdvert(totalResult); // << First run
    }

    public void RunAdvert(final AdvertEvent totalResult) {
        AdvertData ad = new AdvertData();
        ad.adv_cat_id = String.valueOf(_data.adv_cat_id);
        ad.custom = custom;
        ad.partnerId = Access.self.partnerid;
        ad.place = adverts[blockID];
        ad.adv_mail_id = String.valueOf(_data.adv_mail_id);


        Manger.getInstance(Access.self.adriver).play(adverts[blockID].bn, ad, _data, new Manger.runEvent() {
            @Override
            public void onDestroy(AdvertResult result) {
                // A stopped block does not advance: the first button sends exitPlayer, and the
                // chain waits on the user.
                if(result.stop){
                    WinTools.confirm(
                            "Не волнуйтесь! Мы запомним видео,\nкоторое вы сейчас смотрите",
                            "Выйти из плеера?",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    GlobalVar.GlobalVars().action("exitPlayer", 0L);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining exit restarts the whole chain from the first
                                    // block, not from the block that was stopped.
                                    blockID = 0;
                                    RunAdvert(totalResult);
                                }
                            }
                    );
                    return;
                }

                // With three places, blocks 0, 1 and 2 play, and the callback after block 2 raises
                // blockID to 3, which ends the chain; only the last block's result reaches
                // totalResult.
                blockID++;
                if(blockID < adverts.length) {
                    RunAdvert(totalResult); // << Next run
                } else {
                    Player.self.AdvDestroy();
                    GlobalVar.GlobalVars().action("AdvDestroy", 0L);

                    totalResult.destroy(result);
                }
            }
        });
    }
}
