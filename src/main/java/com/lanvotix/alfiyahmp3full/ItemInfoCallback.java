package com.lanvotix.alfiyahmp3full;

final class ItemInfoCallback implements StreamInfoTask.ItemCallback
{
    final Audio227589 outer;
    final AudioItem item;

    ItemInfoCallback(Audio227589 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onItemInfo(TrackInfo2 info)
    {
        Audio227589.access$2700(outer, item, info);
    }

    @Override
    public final void onItemError(String html, int code)
    {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Any other error code is
        // ignored.
        if (code != -3 && code != -1)
        {
            return;
        } else
        {
            outer.lastBadHtml = html;
            return;
        }
    }
}
