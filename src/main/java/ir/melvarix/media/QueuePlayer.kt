package ir.melvarix.media

import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.FlagSet
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup

import java.util.IdentityHashMap

/**
 * Wraps the real player and presents the current [TrackInfo] to controllers.
 *
 * Metadata and available commands are rewritten from the track info, and transport commands
 * (play, pause, stop, next, previous) are routed to [onCommand] instead of the wrapped player.
 * Listeners are wrapped so that every callback they receive reflects this wrapper, not the
 * wrapped player.
 */
class QueuePlayer(player: Player, private val onCommand: (String) -> Unit) : ForwardingPlayer(player) {
  /**
   * Null until the first setInfo; until then metadata passes through unchanged and next is not
   * offered.
   */
  private var info: TrackInfo? = null

  // Maps each listener added from outside to the wrapper registered with the wrapped player.
  private val listeners = IdentityHashMap<Player.Listener, Player.Listener>()

  /**
   * Installs the next track and notifies listeners of any change in metadata or commands.
   */
  fun setInfo(next: TrackInfo) {
    // Both getters derive from info, so the old values must be read before it is replaced; read
    // afterwards, they would always compare equal.
    val oldMetadata = mediaMetadata
    val oldCommands = availableCommands
    info = next
    val newMetadata = mediaMetadata
    val newCommands = availableCommands

    val metadataChanged = newMetadata != oldMetadata
    val commandsChanged = newCommands != oldCommands
    // No callbacks fire when the new track changes neither metadata nor commands.
    if (!metadataChanged && !commandsChanged) return

    val flags = Player.Events(
      FlagSet.Builder()
        .addIf(Player.EVENT_MEDIA_METADATA_CHANGED, metadataChanged)
        .addIf(Player.EVENT_AVAILABLE_COMMANDS_CHANGED, commandsChanged)
        .build(),
    )
    // Copy the registered listeners under the lock and notify them outside it.
    val snapshot = synchronized(listeners) { listeners.keys.toList() }

    // Metadata and commands first, events after.
    if (metadataChanged) snapshot.forEach { it.onMediaMetadataChanged(newMetadata) }
    // Outside listeners are called directly with values already rewritten by this wrapper.
    if (commandsChanged) snapshot.forEach { it.onAvailableCommandsChanged(newCommands) }
    snapshot.forEach { it.onEvents(this, flags) }
  }

  override fun addListener(listener: Player.Listener) {
    // The lock only guards the map; the upstream call runs outside it.
    val wrapper = synchronized(listeners) { listeners.getOrPut(listener) { RewritingListener(listener) } }
    super.addListener(wrapper)
  }

  override fun removeListener(listener: Player.Listener) {
    // Fall back to the listener itself when it was never wrapped.
    val wrapper = synchronized(listeners) { listeners.remove(listener) } ?: listener
    super.removeListener(wrapper)
  }

  override fun getAvailableCommands(): Player.Commands {
    // Start from the wrapped player's commands and adjust them.
    val base = super.getAvailableCommands().buildUpon()
    for (command in BLOCKED_COMMANDS) base.remove(command)

    // Previous is always offered, even when the wrapped player lacks it, matching
    // hasPreviousMediaItem.
    base.add(Player.COMMAND_SEEK_TO_PREVIOUS).add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)

    // Next is only offered when the queue has a following track.
    if (info?.hasNext == true) {
      base.add(Player.COMMAND_SEEK_TO_NEXT).add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
    } else {
      base.remove(Player.COMMAND_SEEK_TO_NEXT).remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
    }
    return base.build()
  }

  /**
   * Checks the rewritten set, so blocked commands report unavailable even when the wrapped player
   * supports them.
   */
  override fun isCommandAvailable(command: Int): Boolean = availableCommands.contains(command)

  override fun hasPreviousMediaItem() = true

  override fun hasNextMediaItem() = info?.hasNext == true

  /**
   * Skips go only to onCommand; the wrapped player never seeks itself.
   */
  override fun seekToNext() = onCommand(COMMAND_NEXT)

  override fun seekToNextMediaItem() = onCommand(COMMAND_NEXT)

  override fun seekToPrevious() = onCommand(COMMAND_PREVIOUS)

  override fun seekToPreviousMediaItem() = onCommand(COMMAND_PREVIOUS)

  override fun play() = onCommand(COMMAND_PLAY)

  override fun pause() {
    // Pause the wrapped player directly as well as reporting the command.
    super.pause()
    onCommand(COMMAND_PAUSE)
  }

  override fun setPlayWhenReady(playWhenReady: Boolean) {
    // Routed through play and pause, so controllers using playWhenReady still reach onCommand.
    if (playWhenReady) play() else pause()
  }

  override fun stop() = onCommand(COMMAND_STOP)

  /**
   * The wrapped player's metadata with title, artist, album and artwork taken from the current
   * track info, when one is set.
   */
  override fun getMediaMetadata(): MediaMetadata {
    val base = super.getMediaMetadata()
    val track = info ?: return base
    // Display title and subtitle are cleared so wrapped values cannot override the track title.
    val builder = base.buildUpon()
      .setTitle(track.title)
      .setDisplayTitle(null)
      .setSubtitle(null)
    // Empty values keep what the wrapped player supplied.
    if (!track.artist.isNullOrEmpty()) builder.setArtist(track.artist)
    if (!track.album.isNullOrEmpty()) builder.setAlbumTitle(track.album)
    if (track.artworkUri != null) {
      // Drop embedded artwork so the URI is used.
      builder.setArtworkUri(track.artworkUri).setArtworkData(null, null)
    }
    return builder.build()
  }

  /**
   * Kotlin's `by` delegation skips a Java interface's default methods, so every callback is passed on
   * here by hand.
   */
  @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
  private inner class RewritingListener(private val listener: Player.Listener) : Player.Listener {
    // These three re-read from the wrapper instead of passing the upstream values on.
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
      // The upstream argument is ignored and the rewritten metadata is sent instead.
      listener.onMediaMetadataChanged(getMediaMetadata())
    }

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
      listener.onAvailableCommandsChanged(getAvailableCommands())
    }

    override fun onEvents(player: Player, events: Player.Events) {
      // Listeners always see the wrapper as the player.
      listener.onEvents(this@QueuePlayer, events)
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) = listener.onTimelineChanged(timeline, reason)
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = listener.onMediaItemTransition(mediaItem, reason)
    override fun onTracksChanged(tracks: Tracks) = listener.onTracksChanged(tracks)
    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) = listener.onPlaylistMetadataChanged(mediaMetadata)
    override fun onIsLoadingChanged(isLoading: Boolean) = listener.onIsLoadingChanged(isLoading)
    override fun onLoadingChanged(isLoading: Boolean) = listener.onLoadingChanged(isLoading)
    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) = listener.onTrackSelectionParametersChanged(parameters)
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = listener.onPlayerStateChanged(playWhenReady, playbackState)
    override fun onPlaybackStateChanged(playbackState: Int) = listener.onPlaybackStateChanged(playbackState)
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = listener.onPlayWhenReadyChanged(playWhenReady, reason)
    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) = listener.onPlaybackSuppressionReasonChanged(playbackSuppressionReason)
    override fun onIsPlayingChanged(isPlaying: Boolean) = listener.onIsPlayingChanged(isPlaying)
    override fun onRepeatModeChanged(repeatMode: Int) = listener.onRepeatModeChanged(repeatMode)
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = listener.onShuffleModeEnabledChanged(shuffleModeEnabled)
    override fun onPlayerError(error: PlaybackException) = listener.onPlayerError(error)
    override fun onPlayerErrorChanged(error: PlaybackException?) = listener.onPlayerErrorChanged(error)
    override fun onPositionDiscontinuity(reason: Int) = listener.onPositionDiscontinuity(reason)
    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) = listener.onPositionDiscontinuity(oldPosition, newPosition, reason)
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) = listener.onPlaybackParametersChanged(playbackParameters)
    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) = listener.onSeekBackIncrementChanged(seekBackIncrementMs)
    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) = listener.onSeekForwardIncrementChanged(seekForwardIncrementMs)
    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) = listener.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs)
    override fun onAudioSessionIdChanged(audioSessionId: Int) = listener.onAudioSessionIdChanged(audioSessionId)
    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) = listener.onAudioAttributesChanged(audioAttributes)
    override fun onVolumeChanged(volume: Float) = listener.onVolumeChanged(volume)
    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) = listener.onSkipSilenceEnabledChanged(skipSilenceEnabled)
    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) = listener.onDeviceInfoChanged(deviceInfo)
    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) = listener.onDeviceVolumeChanged(volume, muted)
    override fun onVideoSizeChanged(videoSize: VideoSize) = listener.onVideoSizeChanged(videoSize)
    override fun onSurfaceSizeChanged(width: Int, height: Int) = listener.onSurfaceSizeChanged(width, height)
    override fun onRenderedFirstFrame() = listener.onRenderedFirstFrame()
    override fun onCues(cues: List<Cue>) = listener.onCues(cues)
    override fun onCues(cueGroup: CueGroup) = listener.onCues(cueGroup)
    override fun onMetadata(metadata: Metadata) = listener.onMetadata(metadata)
  }

  companion object {
    /** Commands never offered to controllers. */
    private val BLOCKED_COMMANDS =
      intArrayOf(
        Player.COMMAND_SEEK_TO_MEDIA_ITEM,
        Player.COMMAND_SET_SPEED_AND_PITCH,
        Player.COMMAND_SET_SHUFFLE_MODE,
        Player.COMMAND_SET_REPEAT_MODE,
        Player.COMMAND_SET_PLAYLIST_METADATA,
        Player.COMMAND_CHANGE_MEDIA_ITEMS,
        Player.COMMAND_SET_MEDIA_ITEM,
        Player.COMMAND_SET_VOLUME,
        Player.COMMAND_SET_DEVICE_VOLUME,
        Player.COMMAND_SET_DEVICE_VOLUME_WITH_FLAGS,
        Player.COMMAND_ADJUST_DEVICE_VOLUME,
        Player.COMMAND_ADJUST_DEVICE_VOLUME_WITH_FLAGS,
        Player.COMMAND_SET_AUDIO_ATTRIBUTES,
        Player.COMMAND_SET_VIDEO_SURFACE,
        Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS,
      )

    const val COMMAND_PLAY = "play"
    const val COMMAND_PAUSE = "pause"
    const val COMMAND_STOP = "stop"
    const val COMMAND_NEXT = "next"
    const val COMMAND_PREVIOUS = "previous"
  }
}
