/*
 * A listener that receives stream metadata results for one AudioItem on behalf of an Audio227583.
 * Metadata is handed with the item to Audio227583.access$2700. A response whose contentLength is
 * -3 or -1 has its HTML kept in lastBadHtml, and any other response is ignored.
 */
package com.lanvotix.alfiyahmp3full;

final class Audio227583$15 implements StreamMetadataTask.ResultListener
{
	final Audio227583 audio;
	final AudioItem item;

	Audio227583$15(final Audio227583 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		Audio227583.access$2700(this.audio, this.item, metadata);
	}

	@Override
	public final void onResponse(final String html, final int contentLength)
	{
		if (contentLength == -3 || contentLength == -1)
		{
			this.audio.lastBadHtml = html;
		}
	}
}
