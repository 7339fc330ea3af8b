/*
 * Builds the JavaScript injected into the embedded Spotify and TIDAL web players, with the Kotlin
 * side only joining scripts and interpolating escaped strings or Boolean literals. For each
 * service, a control script runs a polling loop (every 500 ms, or 100 ms near a track's end). That
 * loop reports Loading, Playing, Paused or Ended through kmpJsBridge 'embeddedPlaybackState' and
 * exposes the window pause, resume and toggle functions. Each card draws over the page, calls
 * those functions and defines seekEmbeddedPlaybackMs, which the control script and the remote use
 * for seeking. signedInRemoteScript supplies __p3ReportRemote, __p3ReportDevice and
 * __p3KeepDevice, which the control scripts read only if they exist when called. Each script sets
 * a window flag and returns early if it is already set, so injecting the same script again
 * installs nothing twice.
 */
package com.velnoro.player.ui.components

import com.velnoro.mobilestreaming.playback.remote.RemotePlaybackCodec

// The JavaScript handed to the embedded services' web players. The Kotlin here only escapes the values
// it interpolates via [RemotePlaybackCodec.toJsString].

fun spotifyScript(deviceName: String, handoff: Boolean): String = listOf(
    spotifyDeviceNameScript(deviceName),
    spotifyControlScript(handoff),
    wrapInstall(spotifyCompactCardScript()),
).joinToString("\n")

/**
 * Runs the card body only once document.body exists, because the cards append their element to the
 * body and their style to the head. If the body is already there, install() runs at once.
 * Otherwise it runs on DOMContentLoaded, and the once option keeps a second install off that
 * event. The body is inserted as it is, unescaped, so it must be complete JavaScript statements.
 * The card scripts' own window flags still guard against a second injection of the whole wrapper.
 */
fun wrapInstall(body: String) = "(function() {\n  function install() {\n$body\n  }\n  if (document.body) install(); else document.addEventListener('DOMContentLoaded', install, { once: true });\n})();"

/**
 * Spotify's page controls: starts this page's track, reports its state to the app, and ends it before
 * Spotify's autoplay takes over. With [handoff], a track resumed after another device had it goes back
 * to where it was.
 */
fun spotifyControlScript(handoff: Boolean) = """
    (function() {
      if (window.__p3SpotifyWebControls) return;
      window.__p3SpotifyWebControls = true;
      // Multi-device handoff (FeatureFlags.enableMultiDeviceHandoff). Off, a track started here always plays
      // here from the top: no picking up where Spotify or another device left it.
      var HANDOFF = $handoff;
      // What the page decides, in the app's log ("Spotify page"), so a play that does not start can be traced.
      var lastLog = null;
      function log(message) {
        if (message === lastLog || !(window.kmpJsBridge && typeof window.kmpJsBridge.callNative === 'function')) return;
        lastLog = message;
        window.kmpJsBridge.callNative('playerLog', (location.pathname.split('/').pop() || '').slice(0, 8) + ' ' + message, null);
      }
      var started = false;
      var ended = false;
      var last = null;
      // Set once the playback bar shows this page's track playing.
      var confirmed = false;
      var confirmedAt = 0;
      var lastPositionMs = 0;

      // A state counts as sent only once kmpJsBridge exists (the app injects it after the page
      // starts); until then the next tick tries again.
      function report(state) {
        if (state === last) return;
        if (!(window.kmpJsBridge && typeof window.kmpJsBridge.callNative === 'function')) return;
        last = state;
        window.kmpJsBridge.callNative('embeddedPlaybackState', state, null);
      }
      function text(selector) {
        var element = document.querySelector(selector);
        return element ? element.textContent.trim() : '';
      }
      function footerButton() { return document.querySelector('[data-testid="control-button-playpause"]'); }
      function isPlaying() {
        var button = footerButton();
        // Until the page has synced with Spotify the button is disabled and still says Pause.
        if (!button || button.disabled) return null;
        return (button.getAttribute('aria-label') || '').toLowerCase().indexOf('pause') >= 0;
      }
      function parseTime(value) {
        var parts = (value || '').replace(/^-/, '').split(':').map(Number);
        if (!parts.length || parts.some(isNaN)) return null;
        return parts.reduce(function(total, part) { return total * 60 + part; }, 0) * 1000;
      }
      // Spotify plays through audio elements it never adds to the page. This runs before Spotify's
      // code, so every element it plays is known here: its clock is exact to the millisecond, and
      // anything that starts after Ended (the autoplay mix) is paused at once.
      var mediaElements = [];
      var originalPlay = HTMLMediaElement.prototype.play;
      HTMLMediaElement.prototype.play = function() {
        if (mediaElements.indexOf(this) < 0) {
          var media = this;
          mediaElements.push(media);
          media.addEventListener('playing', function() { if (ended) pauseMedia(); });
          // Why this page's audio stops: Spotify pausing it (another device taking over shows in "other"),
          // or the stream failing (a DRM key that does not arrive stalls it a moment in).
          ['pause', 'error', 'stalled', 'emptied'].forEach(function(type) {
            media.addEventListener(type, function() {
              if (ended) return;
              log('audio ' + type + ' at ' + Math.round(media.currentTime * 10) / 10 + 's' +
                (media.error ? ' (error ' + media.error.code + ' ' + (media.error.message || '') + ')' : '') +
                ', playing=' + isPlaying() + ', other="' + otherDevice() + '", page button ' + (pageButtonPlaying() ? 'pause' : 'play'));
            });
          });
        }
        return originalPlay.apply(this, arguments);
      };
      // The bar's range input has the exact duration in milliseconds, but its value moves in 5 s
      // steps; the position text moves in whole seconds.
      function barDurationMs() {
        var input = document.querySelector('[data-testid="playback-progressbar"] input[type="range"]');
        var max = input ? Number(input.max) : NaN;
        return max > 0 ? max : parseTime(text('[data-testid="playback-duration"]'));
      }
      // The playing element whose length is the bar's track.
      function playingMedia(duration) {
        for (var i = 0; i < mediaElements.length; i++) {
          var media = mediaElements[i];
          if (!media.paused && isFinite(media.duration) && Math.abs(media.duration * 1000 - duration) < 1500) return media;
        }
        return null;
      }
      // Without an element: the position text, advanced by the time since it last changed.
      var textSeconds = null;
      var textChangedAt = 0;
      function textPositionMs(playing) {
        var seconds = parseTime(text('[data-testid="playback-position"]'));
        if (seconds === null) return null;
        var now = Date.now();
        if (seconds !== textSeconds) { textSeconds = seconds; textChangedAt = now; }
        return playing ? seconds + Math.min(999, now - textChangedAt) : seconds;
      }
      function progress() {
        var duration = barDurationMs();
        if (!duration) return null;
        var media = playingMedia(duration);
        var position = media ? media.currentTime * 1000 : textPositionMs(isPlaying() === true);
        return position === null ? null : { position: position, duration: duration, exact: !!media };
      }
      function trackIdIn(value) {
        var match = /(?:\/track\/|spotify:track:|spotify%3Atrack%3A)([A-Za-z0-9]{22})/.exec(value || '');
        return match ? match[1] : null;
      }
      function pageTrackId() { return trackIdIn(location.pathname); }
      // The playback bar's track area. Spotify has moved it before, so the whole bar and the footer are
      // the fallbacks when its widget is not there.
      var BAR_SCOPES = ['[data-testid="now-playing-widget"]', '[data-testid="now-playing-widget-v2"]', '[data-testid="now-playing-bar"]', 'footer'];
      function inBar(selector) {
        for (var i = 0; i < BAR_SCOPES.length; i++) {
          var found = document.querySelectorAll(BAR_SCOPES[i] + ' ' + selector);
          if (found.length) return found;
        }
        return [];
      }
      // The track the playback bar links, if it links one.
      function barTrackId() {
        var links = inBar('a[href]');
        for (var i = 0; i < links.length; i++) {
          var id = trackIdIn(links[i].getAttribute('href'));
          if (id) return id;
        }
        return null;
      }
      function expectedTitle() {
        return text('[data-testid="entityTitle"]') || text('main h1');
      }
      // The bar labels its track "Now playing: <title> by <artists>"; its title links the album, not the
      // track. Older layouts had a context-item link.
      function barTitle() {
        var label = document.querySelector('[data-testid="now-playing-bar"] [aria-label^="Now playing: "]');
        var match = label && /^Now playing: (.+) by .+$/.exec(label.getAttribute('aria-label') || '');
        if (match) return match[1].trim();
        var title = inBar('[data-testid="context-item-link"], [data-testid="context-item-info-title"], [data-testid="now-playing-widget-v2"] a[href^="/album/"]')[0];
        return title ? title.textContent.trim() : '';
      }
      function pagePlayButton() {
        return document.querySelector('[data-testid="action-bar-row"] [data-testid="play-button"]');
      }
      // The page's play button turns into Pause while Spotify plays this page's track, whatever the bar
      // shows, and pressing it then pauses. Right after the page opens it can say Pause for playback that
      // is not here (the previous player, another device), so it counts only while this page's audio plays.
      function pageButtonPlaying() {
        var button = pagePlayButton();
        return !!button && (button.getAttribute('aria-label') || '').toLowerCase().indexOf('pause') >= 0;
      }
      function audioPlaysHere() {
        return mediaElements.some(function(media) { return !media.paused && !media.ended && media.readyState > 2; });
      }
      // While Spotify names another device, its page button and audio say nothing about this page.
      function pageSaysPlaying() { return pageButtonPlaying() && audioPlaysHere() && !deviceElsewhere(); }
      function thisTrackPlaying() {
        return isPlaying() === true && (barIsThisTrack() || pageSaysPlaying());
      }
      // For the log: what the bar shows, and when it shows nothing, the test ids it has, to find the track there.
      function barDescription() {
        var description = 'bar "' + barTitle() + '" ' + (barTrackId() || '-') + ', page "' + expectedTitle() + '" ' + (pageTrackId() || '-') +
          ', audio ' + (audioPlaysHere() ? 'here' : 'none');
        if (barTitle() || barTrackId()) return description;
        var widget = document.querySelector('[data-testid="now-playing-widget-v2"]');
        if (widget) {
          var links = Array.prototype.map.call(widget.querySelectorAll('a[href]'), function(a) { return a.getAttribute('href'); });
          description += ', widget v2 "' + widget.innerText.replace(/\s+/g, ' ').slice(0, 80) + '" links ' + (links.join(' ').slice(0, 160) || 'none');
        }
        var bar = document.querySelector('[data-testid="now-playing-bar"]') || document.querySelector('footer');
        var ids = bar ? Array.prototype.map.call(bar.querySelectorAll('[data-testid]'), function(e) { return e.getAttribute('data-testid'); }) : [];
        return description + ', bar ids ' + (bar ? ids.filter(function(id, i) { return ids.indexOf(id) === i; }).slice(0, 15).join(' ') : 'none');
      }
      var claimingSince = 0;
      var claimAttempts = 0;
      // The device panel was not there (a small page can hide its button), or two tries did not move
      // playback: play is pressed anyway and Spotify plays on the active device, as it always did.
      var claimGivenUp = false;
      function startTrack() {
        var button = pagePlayButton();
        if (!button || button.disabled || !expectedTitle()) {
          log(!button ? 'start: no play button yet' : button.disabled ? 'start: play button disabled' : 'start: no title yet');
          return false;
        }
        // Already playing this track: nothing to press. Anything else in the bar is replaced.
        if (thisTrackPlaying()) { log('start: already playing'); return true; }
        // Spotify Connect plays a pressed track on the active device. While another device is active,
        // take playback to this player first, unless it is the device picked in Tangle's own picker
        // (__p3KeepDevice), and press play once the bar is back on this player.
        var other = otherDevice();
        if (other && other !== (window.__p3KeepDevice || '') && !claimGivenUp && typeof window.__p3ConnectDevice === 'function') {
          if (Date.now() - claimingSince < 5000) return false;
          if (claimAttempts < 2) {
            claimingSince = Date.now();
            claimAttempts++;
            log('start: "' + other + '" plays, taking playback here (try ' + claimAttempts + ')');
            window.__p3ConnectDevice(null, true, function(found) {
              if (!found) { claimGivenUp = true; log('start: no device panel row for this player, pressing play anyway'); }
            });
            return false;
          }
          claimGivenUp = true;
          log('start: playback did not move here, pressing play anyway');
        }
        log('start: pressing play (press ' + (startAttempts + 1) + ', playing=' + isPlaying() + ', bar ours=' + barIsThisTrack() + ', other="' + other + '", ' + barDescription() + ')');
        button.click();
        startAttempts++;
        startedAt = Date.now();
        return true;
      }
      // Pressed right after another track, play can land on the player that page had, which is
      // closing; the bar then falls back to that track, paused. Press again once it is gone.
      var startAttempts = 0;
      var startedAt = 0;
      var restartChecked = false;
      // Since when the bar has shown another track while this page's track was playing (0: it does not).
      var otherTrackSince = 0;
      var restartedAt = 0;
      // Where to put the track once it plays again after another device had playback (0: nowhere).
      var resumeAtMs = 0;
      // Through the compact card's seek ([spotifyCompactCardScript]); for the start, else Spotify's previous
      // button, which restarts a track that has played more than a few seconds.
      function seekPage(ms) {
        if (typeof window.seekEmbeddedPlaybackMs === 'function') { window.seekEmbeddedPlaybackMs(ms); return; }
        var back = document.querySelector('[data-testid="control-button-skip-back"]');
        if (back && ms === 0) back.click();
      }
      function restartFromBeginning() { seekPage(0); }
      var gaveUpLogged = false;
      function startStalled() {
        return started && !confirmed && startAttempts < 3 && Date.now() - startedAt > 2500 &&
          !thisTrackPlaying() && !anotherDeviceStarted();
      }
      // Another device started its own track while this one was starting: the bar plays a different track and
      // none of it is heard here. The last device started keeps playback; pressing again would take it back.
      // (The case the retries are for is the previous track left in the bar, paused.)
      function anotherDeviceStarted() {
        return isPlaying() === true && !!(barTitle() || barAlbumHref()) && !barIsThisTrack() && !audioPlaysHere();
      }
      // Pauses this page's own audio, whichever track it plays.
      function pauseMedia() {
        mediaElements.concat(Array.prototype.slice.call(document.querySelectorAll('audio, video')))
          .forEach(function(media) { if (!media.paused) media.pause(); });
      }
      function finish() {
        if (ended) return;
        ended = true;
        // The bar played this page's track a moment ago, so this is the local player.
        if (isPlaying() === true) footerButton().click();
        pauseMedia();
        report('Ended');
        remote('Ended');
      }
      // Position and duration for a phone's native controls ([signedInRemoteScript]).
      var remoteState = 'Loading';
      function remote(state) {
        remoteState = state;
        if (typeof window.__p3ReportRemote !== 'function') return;
        var now = progress();
        window.__p3ReportRemote(state, now ? now.position : 0, now ? now.duration : 0, pageTrackId() || '', signedOut());
        if (typeof window.__p3ReportDevice === 'function') window.__p3ReportDevice(otherDevice());
      }
      // Signed out, Spotify plays 30-second previews: the sign-in was refused.
      function signedOut() { return !!document.querySelector('[data-testid="login-button"]'); }
      // Spotify Connect: playing on another device, Spotify's bar shows a strip naming it, and the
      // bar's time and controls are that device's.
      // The desktop layout draws the strip as its own green bar under the playback bar, outside it.
      var connectStrip = null;
      var stripMissedAt = 0;
      var DEVICE_STRIP = /^(Playing on|Listening on)\s+\S/i;
      function otherDevice() {
        var strip = document.querySelector('[data-testid="now-playing-bar"] [class*="encore-bright-accent"]');
        var label = strip ? strip.textContent.trim() : '';
        if (!label) {
          if (!(connectStrip && connectStrip.isConnected && DEVICE_STRIP.test(connectStrip.textContent.trim())) &&
              Date.now() - stripMissedAt > 400) {
            connectStrip = null;
            stripMissedAt = Date.now();
            var scope = document.querySelector('footer') || (document.querySelector('[data-testid="now-playing-bar"]') || {}).parentElement;
            var nodes = scope ? scope.querySelectorAll('div, span, p, a') : [];
            for (var i = 0; i < nodes.length; i++) {
              var t = nodes[i].textContent.trim();
              if (t.length < 100 && DEVICE_STRIP.test(t) && !nodes[i].querySelector('[data-testid="now-playing-widget"], [data-testid="now-playing-widget-v2"]')) {
                connectStrip = nodes[i];
                break;
              }
            }
          }
          if (connectStrip) stripMissedAt = 0;
          label = connectStrip && connectStrip.isConnected ? connectStrip.textContent.trim() : '';
          if (!DEVICE_STRIP.test(label)) label = '';
        }
        return label.replace(/^(Playing on|Listening on)\s+/i, '');
      }
      // Another device of the account playing, not a previous Tangle page listed under this page's name
      // (a new page still takes playback over from that one).
      function deviceElsewhere() {
        var device = otherDevice();
        return device && device === (window.__p3OwnDeviceName || '') ? '' : device;
      }
      // Spotify's device picker: the rows of its "Connect to a device" panel. The page's own row is
      // "This web browser"; the others carry a hidden "Connect to this device" before their name.
      function devicePanelButton() {
        return document.querySelector('[aria-describedby="connect-message-nudge"]') ||
          document.querySelector('[aria-label="Connect to a device"]');
      }
      function deviceRows() { return document.querySelectorAll('[data-testid="device-picker-row-sidepanel"]'); }
      function rowName(row) {
        var texts = Array.prototype.filter.call(row.querySelectorAll('*'), function(e) {
          return !e.children.length && e.textContent.trim();
        }).map(function(e) { return e.textContent.trim(); })
          .filter(function(t) { return !/^(Connect to this device|Listening on|Playing on|Current device)$/i.test(t); });
        return texts.length ? texts[0] : row.textContent.trim();
      }
      function isThisPlayer(name) { return /^this web browser$/i.test(name); }
      // Opens the panel when it is closed, hands its rows to [action], and closes it again.
      function withDevicePanel(action) {
        var opened = false;
        if (!deviceRows().length) {
          var button = devicePanelButton();
          if (!button) return action([]);
          button.click();
          opened = true;
        }
        var tries = 0;
        (function wait() {
          var rows = deviceRows();
          if (!rows.length && tries++ < 20) return setTimeout(wait, 150);
          action(Array.prototype.slice.call(rows));
          if (opened) setTimeout(function() { var button = devicePanelButton(); if (button && deviceRows().length) button.click(); }, 300);
        })();
      }
      window.__p3ListDevices = function(report) {
        withDevicePanel(function(rows) {
          var other = otherDevice();
          report(rows.map(function(row) {
            var name = rowName(row);
            var self = isThisPlayer(name);
            return { name: name, self: self, active: other ? name === other : self };
          }));
        });
      };
      // [done] hears whether the device's row was there to press.
      window.__p3ConnectDevice = function(name, self, done) {
        withDevicePanel(function(rows) {
          var row = rows.filter(function(r) { var n = rowName(r); return self ? isThisPlayer(n) : n === name; })[0];
          // The row's own target is a role="button" div; its first <button> is the "more" menu.
          if (row) (row.querySelector('[role="button"]') || row).click();
          if (typeof done === 'function') done(!!row);
        });
      };
      // Report the moment the time label turns over, so the phone's bar is set on the second.
      var watchedLabel = null;
      var labelObserver = new MutationObserver(function() { remote(remoteState); });
      function watchLabel() {
        var label = document.querySelector('[data-testid="playback-position"]');
        if (!label || label === watchedLabel) return;
        labelObserver.disconnect();
        labelObserver.observe(label, { characterData: true, childList: true, subtree: true });
        watchedLabel = label;
      }

      // Without a track link in the bar: titles without case, spaces or punctuation, or the same
      // album with one title containing the other ("Title - Remix").
      function normalize(value) { return (value || '').toLowerCase().replace(/[^a-z0-9]+/g, ''); }
      function albumHref(scope) {
        var link = document.querySelector(scope + ' a[href^="/album/"]');
        return link ? link.getAttribute('href').split('?')[0] : null;
      }
      // The page's own album, skipping the playback bar, which the phone layout puts inside <main>.
      function pageAlbumHref() {
        var header = document.querySelector('[data-testid="entity-header"] a[href^="/album/"]');
        if (header) return header.getAttribute('href').split('?')[0];
        var links = document.querySelectorAll('main a[href^="/album/"]');
        for (var i = 0; i < links.length; i++) {
          if (!links[i].closest('[data-testid="now-playing-bar"], [data-testid="now-playing-widget"], [data-testid="now-playing-widget-v2"], footer')) {
            return links[i].getAttribute('href').split('?')[0];
          }
        }
        return null;
      }
      function barAlbumHref() {
        return albumHref('[data-testid="now-playing-widget"]') || albumHref('[data-testid="now-playing-widget-v2"]');
      }
      function barIsThisTrack() {
        var id = pageTrackId(), barId = barTrackId();
        if (id && barId) return barId === id;
        var album = barAlbumHref();
        var sameAlbum = !!album && album === pageAlbumHref();
        var a = normalize(expectedTitle()), b = normalize(barTitle());
        // Spotify's newer bar (now-playing-widget-v2) links only the album and artists: the page's album
        // stands in for the track. The end of the track is still caught by its position.
        if (!b) return sameAlbum && !!a;
        if (!a) return false;
        if (a === b) return true;
        return sameAlbum && (a.indexOf(b) >= 0 || b.indexOf(a) >= 0);
      }
      // The compact card ([spotifyCompactCardScript]) asks the same question.
      window.__p3SpotifyBarIsThisTrack = barIsThisTrack;

      // Pause and resume only ever act on this page's track, never on another device's.
      window.pauseEmbeddedPlayback = function() {
        log('pause asked (playing=' + isPlaying() + ', bar ours=' + barIsThisTrack() + ')');
        if (thisTrackPlaying()) footerButton().click();
      };
      window.resumeEmbeddedPlayback = function() {
        log('play asked (ended=' + ended + ', playing=' + isPlaying() + ', bar ours=' + barIsThisTrack() + ')');
        if (ended) return;
        if (barIsThisTrack() && isPlaying() === false) footerButton().click();
        else if (!barIsThisTrack() && !thisTrackPlaying()) {
          // A phone's controls ask again while the track is still starting; another press would pause it.
          if (started && !confirmed && Date.now() - startedAt < 4000) { log('play asked: start in progress'); return; }
          // Back from another device: the bar may show that device's track, so this page's track has to
          // play here again before anything counts, and it goes back to where it was.
          if (confirmed) {
            log('play asked: back from another device, from ' + Math.round(lastPositionMs / 1000) + 's');
            resumeAtMs = HANDOFF ? lastPositionMs : 0;
            confirmed = false;
            restartChecked = false;
            otherTrackSince = 0;
          }
          startAttempts = 0; gaveUpLogged = false; started = startTrack();
        }
      };
      window.toggleEmbeddedPlayback = function() {
        if (ended) return;
        var button = footerButton();
        if (button) button.click();
      };
      // The player is closing or moving to another track: silence this page for good.
      window.stopEmbeddedPlayback = function() {
        ended = true;
        if (thisTrackPlaying()) footerButton().click();
        pauseMedia();
      };

      // Spotify disables the page's play button for a track it cannot play (removed, or not in this
      // country). Once it stays disabled, the track is reported Ended and the card says why.
      var disabledSince = 0;
      function checkUnavailable() {
        var button = pagePlayButton();
        if (!button || !button.disabled || !expectedTitle()) { disabledSince = 0; return false; }
        if (!disabledSince) disabledSince = Date.now();
        if (Date.now() - disabledSince < 3000) return false;
        window.__p3SpotifyUnavailable = true;
        ended = true;
        return true;
      }

      // Spotify follows a single track with its own autoplay mix. Stop just before the end of this
      // track, when another track takes the playback bar, or when the position jumps back to the
      // start after the last seconds (the bar missed the switch).
      function tick() {
        if (ended) { pauseMedia(); remote('Ended'); return report('Ended'); }
        if (!confirmed && checkUnavailable()) { remote('Ended'); return report('Ended'); }
        if (typeof window.__p3ReportRemote === 'function') watchLabel();
        if (!started || startStalled()) started = startTrack();
        var playing = isPlaying();
        var ours = barIsThisTrack() || (playing === true && pageSaysPlaying());
        if (started && playing && ours && !confirmed) {
          confirmed = true;
          confirmedAt = Date.now();
          log(barIsThisTrack() ? 'playing, confirmed' : 'playing, confirmed by the page button (' + barDescription() + ')');
        }
        // Paused, only the bar can tell the track apart, and it may not: another track must be playing.
        if (confirmed && playing === true && (barTrackId() || barTitle() || barAlbumHref()) && !ours) {
          // Another device of the account (another Tangle app, Spotify) started its own track: playback
          // left this page, which pauses here instead of ending. Ending would start the next track,
          // take playback back, and make the other app skip too, back and forth. The bar changes a
          // moment before this page's audio stops, so the page waits a little before telling a takeover
          // (a device named, or the audio here stopped) from Spotify's own autoplay, which plays here.
          var elsewhere = deviceElsewhere();
          if (!otherTrackSince) otherTrackSince = Date.now();
          if (!elsewhere && Date.now() - otherTrackSince < 1500) return;
          if (elsewhere || !audioPlaysHere()) {
            log('paused: ' + (elsewhere ? '"' + elsewhere + '"' : 'another device') + ' plays another track');
            report('Paused');
            remote('Paused');
            return;
          }
          log('ended: another track took the bar');
          return finish();
        }
        otherTrackSince = 0;
        var now = progress();
        // Playing on a device Tangle did not send it to (the Spotify app, another app's page), this page's
        // track cannot end here: the bar there changes in pieces, which would read as an end. On the device
        // picked in Tangle's Play on, the track's end moves the queue on as usual.
        var away = deviceElsewhere();
        var endsHere = !away || away === (window.__p3KeepDevice || '');
        // Right after a switch the bar shows the new title with the previous track's times, so
        // until this track has played a moment only the audio element's clock counts.
        var settled = confirmed && Date.now() - confirmedAt > 1500;
        // A track this page ended is left paused just before its end, and pressing play on it again later
        // resumes it there, so it would end at once: started here in its last seconds, it plays from the
        // beginning. A resume mid-track is kept, which is how Play on hands a Spotify track over.
        if (confirmed && !restartChecked && now && ours && (now.exact || settled)) {
          restartChecked = true;
          if (now.position > 3000 && (HANDOFF ? startAttempts > 0 && now.duration - now.position < 5000 : true)) {
            log('start: resumed at ' + Math.round(now.position / 1000) + 's, playing from the start');
            restartedAt = Date.now();
            lastPositionMs = 0;
            resumeAtMs = 0;
            restartFromBeginning();
            return;
          }
          if (resumeAtMs > 3000 && Math.abs(now.position - resumeAtMs) > 3000 && resumeAtMs < now.duration - 5000) {
            log('start: back at ' + Math.round(resumeAtMs / 1000) + 's');
            restartedAt = Date.now();
            lastPositionMs = resumeAtMs;
            seekPage(resumeAtMs);
            resumeAtMs = 0;
            return;
          }
          resumeAtMs = 0;
        }
        // Until the seek lands, the bar and the clock still say the old position.
        if (Date.now() - restartedAt < 2000) return;
        if (endsHere && confirmed && now && ours && (now.exact || settled) && now.duration - now.position <= 300) { log('ended: end of track'); return finish(); }
        if (endsHere && settled && now && lastPositionMs >= now.duration - 3000 && now.position < 3000) { log('ended: position jumped back'); return finish(); }
        if (endsHere && settled && now) lastPositionMs = now.position;
        // Until the bar plays this track it may show the previous one: report Loading, so the
        // player is not revealed on another track's state.
        var state = !confirmed || playing === null ? 'Loading' : (playing ? 'Playing' : 'Paused');
        // Every press went unanswered: the app shows the track paused, so its play button presses
        // play again instead of sending a pause to a player that only looks like it is loading.
        var gaveUp = !confirmed && startAttempts >= 3 && Date.now() - startedAt > 4000;
        if (gaveUp && !gaveUpLogged) { gaveUpLogged = true; log('start: no playback after ' + startAttempts + ' presses'); }
        report(gaveUp ? 'Paused' : state);
        remote(state);
        if (state === 'Playing' && signedOut()) reportSignedOut();
        watchForStall(state, now);
      }
      // Spotify's player can wedge, saying it plays while its time stands still and ignoring its own
      // controls (seen after taking playback over from another device). A reload brings it back; at most
      // once a minute, so a page that cannot play does not reload forever.
      var stallSecond = null;
      var stallSince = 0;
      function watchForStall(state, now) {
        var second = now ? Math.floor(now.position / 1000) : null;
        if (state !== 'Playing' || second === null || second !== stallSecond) {
          stallSecond = second;
          stallSince = Date.now();
          return;
        }
        if (Date.now() - stallSince < 8000) return;
        var lastReload = 0;
        try { lastReload = Number(sessionStorage.getItem('p3StallReloadAt') || 0); } catch (e) {}
        if (Date.now() - lastReload < 60000) return;
        try { sessionStorage.setItem('p3StallReloadAt', String(Date.now())); } catch (e) {}
        log('stalled: reloading');
        location.reload();
      }
      // Once this track plays signed out, the app stops treating the sign-in as working.
      var signedOutSent = false;
      function reportSignedOut() {
        if (signedOutSent || !(window.kmpJsBridge && typeof window.kmpJsBridge.callNative === 'function')) return;
        signedOutSent = true;
        window.kmpJsBridge.callNative('signedInPlayerSignedOut', 'spotify', null);
      }

      report('Loading');
      log('controls installed');
      (function loop() {
        tick();
        if (ended && last === 'Ended') { setTimeout(loop, 1000); return; }
        var now = progress();
        var nearEnd = confirmed && now && now.duration - now.position <= 4000;
        setTimeout(loop, nearEnd ? 100 : 500);
      })();
    })();
    """.trimIndent()

/**
 * A compact card drawn over Spotify's page: the cover, the title and artist, a single play/pause, and
 * the position with a seek. The playback bar's details and controls are used only while it plays this
 * page's track. The card shows "Unavailable on Spotify" once the control script marks the track as
 * unavailable.
 */
fun spotifyCompactCardScript() = """
(function() {
  if (window.__p3SpotifyCard) return;
  window.__p3SpotifyCard = true;

  var style = document.createElement('style');
  style.textContent = [
    'html, body { overflow: hidden !important; background: #121212 !important; }',
    'body > *:not(#p3-spotify-card) { visibility: hidden !important; }',
    '#p3-spotify-card { position: fixed; inset: 0; z-index: 2147483647; visibility: visible;',
    '  display: flex; gap: 12px; padding: 12px; box-sizing: border-box; background: #282828;',
    '  font-family: "SpotifyMixUI", "Helvetica Neue", Helvetica, Arial, sans-serif; color: #fff; }',
    '#p3-spotify-card .art { flex: 0 0 auto; width: 128px; height: 128px; border-radius: 8px;',
    '  background: #3e3e3e center / cover no-repeat; }',
    '#p3-spotify-card .info { flex: 1 1 auto; min-width: 0; display: flex; flex-direction: column; }',
    '#p3-spotify-card .brand { font-size: 11px; font-weight: 700; color: #1ed760; letter-spacing: 0.02em; }',
    '#p3-spotify-card .title { margin-top: 6px; font-size: 15px; font-weight: 700; line-height: 1.25;',
    '  white-space: nowrap; overflow: hidden; text-overflow: ellipsis; }',
    '#p3-spotify-card .artist { margin-top: 2px; font-size: 13px; color: #b3b3b3;',
    '  white-space: nowrap; overflow: hidden; text-overflow: ellipsis; }',
    '#p3-spotify-card .controls { margin-top: auto; display: flex; align-items: center; gap: 8px; }',
    '#p3-spotify-card .unavailable { margin-top: auto; font-size: 13px; color: #b3b3b3; display: none; }',
    '#p3-spotify-card.is-unavailable .controls { display: none; }',
    '#p3-spotify-card.is-unavailable .unavailable { display: block; }',
    '#p3-spotify-card .toggle { flex: 0 0 auto; width: 32px; height: 32px; border: 0; border-radius: 50%;',
    '  background: #fff; color: #000; cursor: pointer; display: flex; align-items: center; justify-content: center; padding: 0; }',
    '#p3-spotify-card .toggle svg { width: 14px; height: 14px; fill: currentColor; }',
    '#p3-spotify-card .time { flex: 0 0 auto; font-size: 11px; color: #b3b3b3; font-variant-numeric: tabular-nums; }',
    '#p3-spotify-card .seek { flex: 1 1 auto; height: 16px; display: flex; align-items: center; cursor: pointer; touch-action: none; }',
    '#p3-spotify-card .bar { position: relative; width: 100%; height: 4px; border-radius: 2px; background: #5e5e5e; }',
    '#p3-spotify-card .bar > .fill { height: 100%; width: 0; border-radius: 2px; background: #fff; }',
    '#p3-spotify-card .bar > .knob { position: absolute; top: 50%; left: 0; width: 12px; height: 12px; margin: -6px 0 0 -6px;',
    '  border-radius: 50%; background: #fff; opacity: 0; transition: opacity 0.1s; }',
    '#p3-spotify-card .seek:hover .fill, #p3-spotify-card .seek.dragging .fill { background: #1ed760; }',
    '#p3-spotify-card .seek:hover .knob, #p3-spotify-card .seek.dragging .knob { opacity: 1; }'
  ].join('\n');
  document.head.appendChild(style);

  var PLAY = '<svg viewBox="0 0 16 16"><path d="M3 1.7v12.6a.7.7 0 0 0 1.05.6l10.9-6.3a.7.7 0 0 0 0-1.2L4.05 1.1A.7.7 0 0 0 3 1.7z"/></svg>';
  var PAUSE = '<svg viewBox="0 0 16 16"><path d="M3 1.5h3.5v13H3zM9.5 1.5H13v13H9.5z"/></svg>';

  var card = document.createElement('div');
  card.id = 'p3-spotify-card';
  card.innerHTML =
    '<div class="art"></div>' +
    '<div class="info">' +
    '  <div class="brand">Spotify</div>' +
    '  <div class="title"></div>' +
    '  <div class="artist"></div>' +
    '  <div class="controls">' +
    '    <button class="toggle" aria-label="Play">' + PLAY + '</button>' +
    '    <span class="time pos">0:00</span><div class="seek"><div class="bar"><div class="fill"></div><div class="knob"></div></div></div><span class="time dur"></span>' +
    '  </div>' +
    '  <div class="unavailable">Unavailable on Spotify</div>' +
    '</div>';
  document.body.appendChild(card);

  function q(selector) { return document.querySelector(selector); }
  function text(selector) { var e = q(selector); return e ? e.textContent.trim() : ''; }
  card.querySelector('.toggle').addEventListener('click', function() {
    var button = q('[data-testid="control-button-playpause"]');
    if (!barIsThisTrack()) {
      if (typeof window.resumeEmbeddedPlayback === 'function') window.resumeEmbeddedPlayback();
      return;
    }
    if (button) button.click();
  });

  function progressInput() { return q('[data-testid="playback-progressbar"] input[type="range"]'); }
  function formatTime(ms) {
    var total = Math.max(0, Math.floor(ms / 1000));
    return Math.floor(total / 60) + ':' + ('0' + (total % 60)).slice(-2);
  }
  function showFraction(fraction) {
    var clamped = Math.max(0, Math.min(1, fraction));
    card.querySelector('.fill').style.width = clamped * 100 + '%';
    card.querySelector('.knob').style.left = clamped * 100 + '%';
  }
  // Spotify's progress bar is a React-controlled range input in milliseconds. Setting it through the
  // native setter and firing input/change seeks the player.
  function seekTo(fraction) {
    if (!barIsThisTrack()) return;
    var input = progressInput();
    if (!input || !(Number(input.max) > 0)) return;
    var value = Math.round(Math.max(0, Math.min(1, fraction)) * Number(input.max));
    Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set.call(input, String(value));
    input.dispatchEvent(new Event('input', { bubbles: true }));
    input.dispatchEvent(new Event('change', { bubbles: true }));
  }
  window.seekEmbeddedPlaybackMs = function(ms) {
    var input = progressInput();
    if (input && Number(input.max) > 0) seekTo(ms / Number(input.max));
  };
  var seek = card.querySelector('.seek');
  var dragging = false;
  function fractionAt(event) {
    var rect = seek.querySelector('.bar').getBoundingClientRect();
    return rect.width > 0 ? (event.clientX - rect.left) / rect.width : 0;
  }
  function preview(event) {
    var fraction = Math.max(0, Math.min(1, fractionAt(event)));
    showFraction(fraction);
    var input = progressInput();
    if (input && Number(input.max) > 0) card.querySelector('.pos').textContent = formatTime(fraction * Number(input.max));
  }
  seek.addEventListener('pointerdown', function(event) {
    dragging = true;
    seek.classList.add('dragging');
    try { seek.setPointerCapture(event.pointerId); } catch (e) {}
    preview(event);
  });
  seek.addEventListener('pointermove', function(event) { if (dragging) preview(event); });
  function finish(event) {
    if (!dragging) return;
    dragging = false;
    seek.classList.remove('dragging');
    seekTo(fractionAt(event));
  }
  seek.addEventListener('pointerup', finish);
  seek.addEventListener('pointercancel', function() { dragging = false; seek.classList.remove('dragging'); });

  // The playback bar can still show the previous track (or another device's) until this one
  // starts, so its details are used only once it plays this page's track. Until then the card
  // shows the page header's track with no progress.
  function pageTitle() { return text('[data-testid="entityTitle"]') || text('main h1'); }
  function barIsThisTrack() {
    if (typeof window.__p3SpotifyBarIsThisTrack === 'function') return window.__p3SpotifyBarIsThisTrack();
    return sameTrack(pageTitle(), text('[data-testid="now-playing-widget"] [data-testid="context-item-link"]'));
  }
  // Titles compared without case, spaces or punctuation; a bar on the page's album whose title
  // contains this one (or the other way round, "Title - Remix") also counts.
  function normalize(value) { return (value || '').toLowerCase().replace(/[^a-z0-9]+/g, ''); }
  function albumHref(scope) {
    var link = document.querySelector(scope + ' a[href^="/album/"]');
    return link ? link.getAttribute('href').split('?')[0] : null;
  }
  function sameTrack(page, bar) {
    var a = normalize(page), b = normalize(bar);
    if (!a || !b) return false;
    if (a === b) return true;
    var album = albumHref('[data-testid="now-playing-widget"]');
    return !!album && album === albumHref('main') && (a.indexOf(b) >= 0 || b.indexOf(a) >= 0);
  }
  var readySent = false;
  var artReady = false;
  var titleSeenAt = 0;
  // The track's cover in the page header (the bar's own image is small, and other images on the
  // page belong to artists and related tracks).
  function pageCover() {
    return q('[data-testid="entity-header"] img[srcset]') || q('[data-testid="entity-header"] img');
  }
  function showCover(src) {
    var art = card.querySelector('.art');
    if (!src || art.getAttribute('data-src') === src) return;
    art.setAttribute('data-src', src);
    var preload = new Image();
    preload.onload = function() {
      if (art.getAttribute('data-src') !== src) return;
      art.style.backgroundImage = 'url("' + src + '")';
      artReady = true;
    };
    preload.src = src;
  }

  function render() {
    // The card only shows this page's track, so the player may appear once the card is complete:
    // the title and the cover, or the title alone after a few seconds.
    if (pageTitle() && !titleSeenAt) titleSeenAt = Date.now();
    var complete = !!titleSeenAt && (artReady || Date.now() - titleSeenAt > 3000);
    if (!readySent && complete && window.kmpJsBridge && typeof window.kmpJsBridge.callNative === 'function') {
      readySent = true;
      window.kmpJsBridge.callNative('embeddedPlaybackState', 'Ready', null);
    }
    var ours = barIsThisTrack();
    var title = pageTitle();
    var artist = (ours && text('[data-testid="now-playing-widget"] [data-testid="context-item-info-artist"]')) ||
      text('[data-testid="creator-link"]');
    var cover = pageCover() || (ours && q('[data-testid="now-playing-widget"] img'));
    if (cover) showCover(cover.currentSrc || cover.src);
    card.querySelector('.title').textContent = title;
    card.querySelector('.artist').textContent = artist;
    card.classList.toggle('is-unavailable', !!window.__p3SpotifyUnavailable);
    var button = q('[data-testid="control-button-playpause"]');
    var playing = ours && button && (button.getAttribute('aria-label') || '').toLowerCase().indexOf('pause') >= 0;
    var toggle = card.querySelector('.toggle');
    if (toggle.getAttribute('data-playing') !== String(!!playing)) {
      toggle.setAttribute('data-playing', String(!!playing));
      toggle.innerHTML = playing ? PAUSE : PLAY;
      toggle.setAttribute('aria-label', playing ? 'Pause' : 'Play');
    }
    card.querySelector('.dur').textContent = ours ? text('[data-testid="playback-duration"]') : '';
    if (dragging) return;
    card.querySelector('.pos').textContent = ours ? (text('[data-testid="playback-position"]') || '0:00') : '0:00';
    var range = progressInput();
    showFraction(ours && range && Number(range.max) > 0 ? Number(range.value) / Number(range.max) : 0);
  }
  render();
  setInterval(render, 500);
})();
""".trimIndent()

/**
 * Renames the Spotify Connect device this page registers (in fetch and XHR registration requests)
 * to [deviceName], and exposes that name to the control script.
 */
fun spotifyDeviceNameScript(deviceName: String) = """
    (function() {
      if (window.__p3SpotifyDeviceName) return;
      window.__p3SpotifyDeviceName = true;
      var DEVICE_NAME = ${RemotePlaybackCodec.toJsString(deviceName)};
      // Every page Tangle opens registers under this name, and Spotify lists the previous one a while
      // longer: the control script reads it so a "Playing on" naming it is not another device.
      window.__p3OwnDeviceName = DEVICE_NAME;
      var REGISTRATION = /\/track-playback\/v1\/devices(\?|${'$'})/;

      function rename(body) {
        if (typeof body !== 'string') return body;
        try {
          var payload = JSON.parse(body);
          if (payload && payload.device && typeof payload.device.name === 'string') {
            payload.device.name = DEVICE_NAME;
            return JSON.stringify(payload);
          }
        } catch (e) {}
        return body;
      }
      function isRegistration(url) {
        try { return REGISTRATION.test(new URL(url, location.href).pathname); } catch (e) { return false; }
      }

      var originalFetch = window.fetch;
      window.fetch = function(input, init) {
        var url = typeof input === 'string' ? input : (input && input.url);
        if (init && init.body && isRegistration(url)) {
          init = Object.assign({}, init, { body: rename(init.body) });
        }
        return originalFetch.call(this, input, init);
      };
      var open = XMLHttpRequest.prototype.open;
      var send = XMLHttpRequest.prototype.send;
      XMLHttpRequest.prototype.open = function(method, url) {
        this.__p3Url = url;
        return open.apply(this, arguments);
      };
      XMLHttpRequest.prototype.send = function(body) {
        return send.call(this, isRegistration(this.__p3Url) ? rename(body) : body);
      };
    })();
    """.trimIndent()

/**
 * TIDAL: the control script and the compact card.
 */
fun tidalScript() = listOf(
    tidalControlScript(),
    wrapInstall(tidalCardScript()),
).joinToString("\n")

/**
 * TIDAL's page controls: starts this page's track from its row, reports its state to the app, and ends
 * it when the bar moves to another track or the track reaches its end.
 */
fun tidalControlScript() =
    """
(function() {
  if (window.__p3TidalWebControls) return;
  window.__p3TidalWebControls = true;
  // What the page decides, in the app's log ("Spotify page" tag, "TIDAL" prefix), so a play that does not start can be traced.
  var lastLog = null;
  function log(message) {
    if (message === lastLog || !(window.kmpJsBridge && typeof window.kmpJsBridge.callNative === 'function')) return;
    lastLog = message;
    window.kmpJsBridge.callNative('playerLog', 'TIDAL ' + (pageTrackId() || location.pathname.slice(0, 24)) + ' ' + message, null);
  }
  var started = false;
  var ended = false;
  var last = null;
  // Set once the player bar shows this page's track playing.
  var confirmed = false;

  // A state counts as sent only once kmpJsBridge exists (the app injects it after the page
  // starts); until then the next tick tries again.
  function report(state) {
    if (state === last) return;
    if (!(window.kmpJsBridge && typeof window.kmpJsBridge.callNative === 'function')) return;
    last = state;
    window.kmpJsBridge.callNative('embeddedPlaybackState', state, null);
  }
  function trackIdIn(path) {
    var match = /\/track\/(\d+)/.exec(path || '');
    return match ? match[1] : null;
  }
  function pageTrackId() { return trackIdIn(location.pathname); }
  function barTrackId() {
    var link = document.querySelector('[data-test="footer-track-title"] a');
    return link ? trackIdIn(link.getAttribute('href')) : null;
  }
  function barIsThisTrack() { var id = pageTrackId(); return !!id && barTrackId() === id; }
  function footerButton() {
    return document.querySelector('[data-test="play-controls"] [data-test="pause"], [data-test="play-controls"] [data-test="play"]');
  }
  function isPlaying() {
    var button = footerButton();
    return button ? button.getAttribute('data-test') === 'pause' : null;
  }
  // The player bar's slider, in seconds.
  function progress() {
    var slider = document.querySelector('[data-test="progress-bar"]');
    if (!slider) return null;
    var position = Number(slider.getAttribute('aria-valuenow'));
    var duration = Number(slider.getAttribute('aria-valuemax'));
    return isFinite(position) && duration > 0 ? { position: position, duration: duration } : null;
  }
  var startAttempts = 0;
  var startedAt = 0;
  function startTrack() {
    var id = pageTrackId();
    var row = id && document.querySelector('[data-test="tracklist-row"][data-track-id="' + id + '"]');
    if (!row) {
      log('start: no row for this track (' + document.querySelectorAll('[data-test="tracklist-row"]').length + ' rows, signed out=' + signedOut() + ')');
      return false;
    }
    // The row's play button shows on hover, and TIDAL has renamed it before; without one, a double
    // click on the row plays it, as in TIDAL's own track lists.
    var button = row.querySelector('[data-test="play-button"], button[aria-label="Play"]');
    // Already playing this track: nothing to press.
    if (isPlaying() === true && barIsThisTrack()) { log('start: already playing'); return true; }
    var ids = Array.prototype.map.call(row.querySelectorAll('[data-test]'), function(e) { return e.getAttribute('data-test'); });
    log('start: pressing play (press ' + (startAttempts + 1) + ', playing=' + isPlaying() + ', bar ' + (barTrackId() || '-') +
      ', ' + (button ? 'button ' + (button.getAttribute('data-test') || button.getAttribute('aria-label')) : 'double click, row ids ' + ids.slice(0, 12).join(' ')) + ')');
    if (button) button.click();
    else row.dispatchEvent(new MouseEvent('dblclick', { bubbles: true, cancelable: true, view: window }));
    startAttempts++;
    startedAt = Date.now();
    return true;
  }
  // A press can go unanswered while the page is still setting up its player. Press again only while
  // nothing plays, so a second press never pauses the track the first one started.
  function startStalled() {
    return started && !confirmed && startAttempts < 3 && Date.now() - startedAt > 3000 && isPlaying() !== true;
  }
  function pauseBar() {
    if (isPlaying() === true) footerButton().click();
  }
  function finish() {
    if (ended) return;
    ended = true;
    pauseBar();
    report('Ended');
    remote('Ended');
  }
  // Position and duration for a phone's native controls ([signedInRemoteScript]).
  function remote(state) {
    if (typeof window.__p3ReportRemote !== 'function') return;
    var now = barIsThisTrack() ? progress() : null;
    window.__p3ReportRemote(state, now ? now.position * 1000 : 0, now ? now.duration * 1000 : 0, pageTrackId() || '', signedOut());
  }
  // A sign-in TIDAL no longer accepts leaves the page signed out, playing 30-second previews.
  function signedOut() { return !!document.querySelector('[data-test="login-button"]'); }
  // Once this track plays signed out, the app stops treating the sign-in as working.
  var signedOutSent = false;
  function reportSignedOut() {
    if (signedOutSent || !(window.kmpJsBridge && typeof window.kmpJsBridge.callNative === 'function')) return;
    signedOutSent = true;
    window.kmpJsBridge.callNative('signedInPlayerSignedOut', 'tidal', null);
  }

  // Pause and resume only ever act on this page's track.
  window.pauseEmbeddedPlayback = function() {
    if (isPlaying() === true && barIsThisTrack()) footerButton().click();
  };
  window.resumeEmbeddedPlayback = function() {
    if (ended) return;
    if (barIsThisTrack() && isPlaying() === false) footerButton().click();
    else if (!barIsThisTrack()) started = startTrack();
  };
  window.toggleEmbeddedPlayback = function() {
    if (ended) return;
    if (barIsThisTrack()) { var button = footerButton(); if (button) button.click(); }
    else started = startTrack();
  };
  // The next album track starts in a second media element the moment this one ends.
  document.addEventListener('playing', function() { if (ended) pauseBar(); }, true);

  function tick() {
    if (ended) { pauseBar(); remote('Ended'); return report('Ended'); }
    if (!started || startStalled()) started = startTrack();
    var playing = isPlaying();
    if (started && playing && barIsThisTrack() && !confirmed) { confirmed = true; log('playing, confirmed'); }
    if (started && !confirmed && playing && barTrackId() && !barIsThisTrack()) log('start: the bar plays another track (' + barTrackId() + ')');
    if (confirmed && barTrackId() && !barIsThisTrack()) return finish();
    var now = progress();
    if (confirmed && now && barIsThisTrack() && now.duration - now.position <= 0.3) return finish();
    // Until the bar plays this track it may show another one: report Loading, so the player is
    // not revealed on another track's state.
    var state = !confirmed || playing === null ? 'Loading' : (playing ? 'Playing' : 'Paused');
    report(state);
    remote(state);
    if (state === 'Playing' && signedOut()) reportSignedOut();
  }

  report('Loading');
  (function loop() {
    tick();
    if (ended && last === 'Ended') { setTimeout(loop, 1000); return; }
    var now = progress();
    var nearEnd = confirmed && now && now.duration - now.position <= 4;
    setTimeout(loop, nearEnd ? 100 : 500);
  })();
})();
""".trimIndent()

/**
 * A compact card drawn over TIDAL's page. Seeking presses TIDAL's own progress bar, or else sets the
 * position of the media element playing this track.
 */
fun tidalCardScript() =
    """
(function() {
  if (window.__p3TidalCard) return;
  window.__p3TidalCard = true;

  var style = document.createElement('style');
  style.textContent = [
    'html, body { overflow: hidden !important; background: #000 !important; }',
    'body > *:not(#p3-tidal-card) { visibility: hidden !important; }',
    // TIDAL's sign-up prompts are modal dialogs, which sit above every z-index; the card is the player.
    'dialog[open] { display: none !important; }',
    '#p3-tidal-card { position: fixed; inset: 0; z-index: 2147483647; visibility: visible;',
    '  display: flex; gap: 12px; padding: 12px; box-sizing: border-box; background: #000;',
    '  font-family: -apple-system, "Helvetica Neue", Helvetica, Arial, sans-serif; color: #fff; }',
    '#p3-tidal-card .art { flex: 0 0 auto; width: 96px; height: 96px; border-radius: 4px;',
    '  background: #1f1f1f center / cover no-repeat; }',
    '#p3-tidal-card .info { flex: 1 1 auto; min-width: 0; display: flex; flex-direction: column; }',
    '#p3-tidal-card .brand { font-size: 10px; font-weight: 700; color: #fff; letter-spacing: 0.24em; opacity: 0.7; }',
    '#p3-tidal-card .title { margin-top: 4px; font-size: 14px; font-weight: 600; line-height: 1.25;',
    '  white-space: nowrap; overflow: hidden; text-overflow: ellipsis; }',
    '#p3-tidal-card .artist { margin-top: 2px; font-size: 12px; color: #a6a6a6;',
    '  white-space: nowrap; overflow: hidden; text-overflow: ellipsis; }',
    '#p3-tidal-card .controls { margin-top: auto; display: flex; align-items: center; gap: 8px; }',
    '#p3-tidal-card .toggle { flex: 0 0 auto; width: 28px; height: 28px; border: 0; border-radius: 50%;',
    '  background: #fff; color: #000; cursor: pointer; display: flex; align-items: center; justify-content: center; padding: 0; }',
    '#p3-tidal-card .toggle svg { width: 12px; height: 12px; fill: currentColor; }',
    '#p3-tidal-card .time { flex: 0 0 auto; font-size: 10px; color: #a6a6a6; font-variant-numeric: tabular-nums; }',
    '#p3-tidal-card .seek { flex: 1 1 auto; height: 16px; display: flex; align-items: center; cursor: pointer; touch-action: none; }',
    '#p3-tidal-card .bar { position: relative; width: 100%; height: 3px; border-radius: 2px; background: #3a3a3a; }',
    '#p3-tidal-card .bar > .fill { height: 100%; width: 0; border-radius: 2px; background: #fff; }',
    '#p3-tidal-card .bar > .knob { position: absolute; top: 50%; left: 0; width: 10px; height: 10px; margin: -5px 0 0 -5px;',
    '  border-radius: 50%; background: #fff; opacity: 0; transition: opacity 0.1s; }',
    '#p3-tidal-card .seek:hover .knob, #p3-tidal-card .seek.dragging .knob { opacity: 1; }'
  ].join('\n');
  document.head.appendChild(style);

  var PLAY = '<svg viewBox="0 0 16 16"><path d="M3 1.7v12.6a.7.7 0 0 0 1.05.6l10.9-6.3a.7.7 0 0 0 0-1.2L4.05 1.1A.7.7 0 0 0 3 1.7z"/></svg>';
  var PAUSE = '<svg viewBox="0 0 16 16"><path d="M3 1.5h3.5v13H3zM9.5 1.5H13v13H9.5z"/></svg>';

  var card = document.createElement('div');
  card.id = 'p3-tidal-card';
  card.innerHTML =
    '<div class="art"></div>' +
    '<div class="info">' +
    '  <div class="brand">TIDAL</div>' +
    '  <div class="title"></div>' +
    '  <div class="artist"></div>' +
    '  <div class="controls">' +
    '    <button class="toggle" aria-label="Play">' + PLAY + '</button>' +
    '    <span class="time pos">0:00</span><div class="seek"><div class="bar"><div class="fill"></div><div class="knob"></div></div></div><span class="time dur"></span>' +
    '  </div>' +
    '</div>';
  document.body.appendChild(card);

  function q(selector) { return document.querySelector(selector); }
  function text(element) { return element ? element.textContent.trim() : ''; }
  function trackIdIn(path) {
    var match = /\/track\/(\d+)/.exec(path || '');
    return match ? match[1] : null;
  }
  function pageTrackId() { return trackIdIn(location.pathname); }
  function row() {
    var id = pageTrackId();
    return id ? q('[data-test="tracklist-row"][data-track-id="' + id + '"]') : null;
  }
  function barIsThisTrack() {
    var link = q('[data-test="footer-track-title"] a');
    var id = pageTrackId();
    return !!id && !!link && trackIdIn(link.getAttribute('href')) === id;
  }
  function footerButton() {
    return q('[data-test="play-controls"] [data-test="pause"], [data-test="play-controls"] [data-test="play"]');
  }
  function progress() {
    var slider = q('[data-test="progress-bar"]');
    if (!slider) return null;
    var position = Number(slider.getAttribute('aria-valuenow'));
    var duration = Number(slider.getAttribute('aria-valuemax'));
    return isFinite(position) && duration > 0 ? { position: position, duration: duration } : null;
  }

  card.querySelector('.toggle').addEventListener('click', function() {
    if (typeof window.toggleEmbeddedPlayback === 'function') window.toggleEmbeddedPlayback();
  });

  function formatTime(seconds) {
    var total = Math.max(0, Math.floor(seconds));
    return Math.floor(total / 60) + ':' + ('0' + (total % 60)).slice(-2);
  }
  function showFraction(fraction) {
    var clamped = Math.max(0, Math.min(1, fraction));
    card.querySelector('.fill').style.width = clamped * 100 + '%';
    card.querySelector('.knob').style.left = clamped * 100 + '%';
  }
  // Seeking clicks TIDAL's own progress bar. At the player's width its row is hidden, so it is
  // shown (under the card, like the rest of the page) and given room before the click.
  function pressProgressBar(fraction) {
    var layer = q('[data-test="interaction-layer"]');
    var bar = q('[data-test="progress-bar"]');
    if (!layer || !bar) return false;
    for (var element = layer; element && element !== document.body; element = element.parentElement) {
      if (getComputedStyle(element).display === 'none') element.style.setProperty('display', 'block', 'important');
    }
    if (layer.getBoundingClientRect().width < 50) bar.style.setProperty('width', '240px', 'important');
    var rect = layer.getBoundingClientRect();
    if (rect.width <= 0 || rect.height <= 0) return false;
    var options = {
      bubbles: true, cancelable: true, button: 0, buttons: 1, pointerId: 1, pointerType: 'mouse', isPrimary: true,
      clientX: rect.left + rect.width * Math.max(0, Math.min(1, fraction)), clientY: rect.top + rect.height / 2
    };
    var released = Object.assign({}, options, { buttons: 0 });
    layer.dispatchEvent(new PointerEvent('pointerdown', options));
    layer.dispatchEvent(new MouseEvent('mousedown', options));
    layer.dispatchEvent(new PointerEvent('pointerup', released));
    layer.dispatchEvent(new MouseEvent('mouseup', released));
    layer.dispatchEvent(new MouseEvent('click', released));
    return true;
  }
  // Without the bar: TIDAL alternates two media elements for gapless playback, and the one whose
  // position matches the player bar is this track.
  function setMediaPosition(fraction, now) {
    var media = Array.prototype.slice.call(document.querySelectorAll('audio, video'))
      .filter(function(m) { return m.currentSrc && isFinite(m.duration); })
      .sort(function(a, b) { return Math.abs(a.currentTime - now.position) - Math.abs(b.currentTime - now.position); })[0];
    if (media) media.currentTime = Math.max(0, Math.min(1, fraction)) * Math.min(media.duration, now.duration);
  }
  function seekTo(fraction) {
    var now = progress();
    if (!barIsThisTrack() || !now) return;
    if (!pressProgressBar(fraction)) setMediaPosition(fraction, now);
  }
  window.seekEmbeddedPlaybackMs = function(ms) {
    var now = progress();
    if (now) seekTo(ms / 1000 / now.duration);
  };
  var seek = card.querySelector('.seek');
  var dragging = false;
  function fractionAt(event) {
    var rect = seek.querySelector('.bar').getBoundingClientRect();
    return rect.width > 0 ? (event.clientX - rect.left) / rect.width : 0;
  }
  function preview(event) {
    var fraction = Math.max(0, Math.min(1, fractionAt(event)));
    showFraction(fraction);
    var now = progress();
    if (now) card.querySelector('.pos').textContent = formatTime(fraction * now.duration);
  }
  seek.addEventListener('pointerdown', function(event) {
    dragging = true;
    seek.classList.add('dragging');
    try { seek.setPointerCapture(event.pointerId); } catch (e) {}
    preview(event);
  });
  seek.addEventListener('pointermove', function(event) { if (dragging) preview(event); });
  seek.addEventListener('pointerup', function(event) {
    if (!dragging) return;
    dragging = false;
    seek.classList.remove('dragging');
    seekTo(fractionAt(event));
  });
  seek.addEventListener('pointercancel', function() { dragging = false; seek.classList.remove('dragging'); });

  // The largest image in a srcset: the cover is laid out off screen, so a lazy image never picks one.
  function largestSource(img) {
    if (!img) return null;
    var sources = (img.getAttribute('srcset') || '').split(',')
      .map(function(part) { return part.trim().split(/\s+/)[0]; })
      .filter(Boolean);
    return sources.length ? sources[sources.length - 1] : (img.currentSrc || img.src || null);
  }
  var artReady = false;
  function showCover(src) {
    var art = card.querySelector('.art');
    if (!src || art.getAttribute('data-src') === src) return;
    art.setAttribute('data-src', src);
    var preload = new Image();
    preload.onload = function() {
      if (art.getAttribute('data-src') !== src) return;
      art.style.backgroundImage = 'url("' + src + '")';
      artReady = true;
    };
    preload.src = src;
  }

  // Each artist is its own link, with no separator between them.
  function artistNames(element) {
    if (!element) return '';
    var names = Array.prototype.map.call(element.querySelectorAll('a'), function(link) { return link.textContent.trim(); })
      .filter(function(name) { return name; });
    return names.length ? names.join(', ') : text(element);
  }

  var readySent = false;
  var titleSeenAt = 0;
  function render() {
    var ours = barIsThisTrack();
    var trackRow = row();
    // The row's title cell also lists the artists in narrow layouts; its title text is the title alone.
    var title = text(trackRow && (trackRow.querySelector('[data-test="table-cell-title"]') ||
      trackRow.querySelector('[data-test="table-row-title"]'))) ||
      (ours ? text(q('[data-test="footer-track-title"]')) : '');
    var artist = artistNames(trackRow && trackRow.querySelector('[data-test="track-row-artist"]')) ||
      (ours ? artistNames(q('[data-test="footer-artist-name"]')) : '');
    // The album cover in the page header, or the player bar's once it plays this track.
    showCover(largestSource(q('[data-test="cover-art"] img')) ||
      (ours ? largestSource(q('[data-test="current-media-imagery"] img')) : null));
    // The player may appear once the card is complete: the title and the cover, or the title
    // alone after a few seconds.
    if (title && !titleSeenAt) titleSeenAt = Date.now();
    var complete = !!titleSeenAt && (artReady || Date.now() - titleSeenAt > 3000);
    if (!readySent && complete && window.kmpJsBridge && typeof window.kmpJsBridge.callNative === 'function') {
      readySent = true;
      window.kmpJsBridge.callNative('embeddedPlaybackState', 'Ready', null);
    }
    card.querySelector('.title').textContent = title;
    card.querySelector('.artist').textContent = artist;
    var button = footerButton();
    var playing = ours && !!button && button.getAttribute('data-test') === 'pause';
    var toggle = card.querySelector('.toggle');
    if (toggle.getAttribute('data-playing') !== String(playing)) {
      toggle.setAttribute('data-playing', String(playing));
      toggle.innerHTML = playing ? PAUSE : PLAY;
      toggle.setAttribute('aria-label', playing ? 'Pause' : 'Play');
    }
    var now = ours ? progress() : null;
    card.querySelector('.dur').textContent = now ? formatTime(now.duration) : '';
    if (dragging) return;
    card.querySelector('.pos').textContent = now ? formatTime(now.position) : '0:00';
    showFraction(now ? now.position / now.duration : 0);
  }
  render();
  setInterval(render, 500);
})();
""".trimIndent()

/**
 * Lets the app drive the signed-in player under [session]: with [reportsRemote], the page's state and
 * the Spotify Connect device playing are reported through the bridge; window.p3Remote lists and switches
 * devices, takes play, pause and seek commands, and loads another track from [loadUrl]. [keepDevice] is
 * the device a new track stays on.
 */
fun signedInRemoteScript(
    session: String,
    loadUrl: String,
    reportsRemote: Boolean,
    keepDevice: String?,
): String {
    // The session becomes a JavaScript string literal stored in window.__p3RemoteSession. Every
    // p3Remote call compares its session argument against this value and returns when they differ,
    // so commands carrying an earlier session are ignored. The same value is also sent as a field
    // in each mobileRemoteStatus and mobileRemoteDevice message.
    val sessionJs = RemotePlaybackCodec.toJsString(session)
    // A null keepDevice becomes the empty string. That is the same value the Spotify control
    // script falls back to when __p3KeepDevice is unset, and its device-claim check only runs for
    // a non-empty device name. As a result, with no device picked, no named device counts as the
    // kept one.
    val keepJs = RemotePlaybackCodec.toJsString(keepDevice ?: "")
    // The session and kept device are assigned before the p3Remote guard, so a later injection
    // updates both while the first injection's functions stay. Those functions read
    // window.__p3RemoteSession at call time, so they follow the new session. The reportsRemote
    // value they test is still the first injection's Boolean literal. __p3ReportRemote sends a new
    // phase or rounded position at once, but repeats an identical report at most once a second.
    // For example, Playing at 1000.4 ms followed by Playing at 1000.2 ms within that second rounds
    // to 1000 both times, so the second is dropped. connect clears lastDevice after 2.5 s and 6 s
    // so that an unchanged device is reported again.
    return """
    (function() {
      window.__p3RemoteSession = $sessionJs;
      // The device picked in Tangle's picker: a new track stays there instead of coming back here.
      window.__p3KeepDevice = $keepJs;
      if (window.p3Remote) return;
      var lastPhase = null;
      var lastPosition = null;
      var lastSentAt = 0;
      // Sends a change of phase or position at once, and the same report again at most once a second.
      window.__p3ReportRemote = function(phase, positionMs, durationMs, trackId, preview) {
        // Desktop drives its player itself and only uses the device picker.
        if (!$reportsRemote) return;
        if (!(window.kmpJsBridge && typeof window.kmpJsBridge.callNative === 'function')) return;
        var now = Date.now();
        var position = Math.round(positionMs || 0);
        if (phase === lastPhase && position === lastPosition && now - lastSentAt < 1000) return;
        lastPhase = phase;
        lastPosition = position;
        lastSentAt = now;
        window.kmpJsBridge.callNative('mobileRemoteStatus', [
          phase, Math.round(positionMs || 0), Math.round(durationMs || 0), window.__p3RemoteSession, '', preview ? '1' : '0', trackId || ''
        ].join('|'), null);
      };
      // The Spotify Connect device playing instead of this page; empty when this page plays.
      var lastDevice = null;
      window.__p3ReportDevice = function(device) {
        if (device === lastDevice || !(window.kmpJsBridge && typeof window.kmpJsBridge.callNative === 'function')) return;
        lastDevice = device;
        window.kmpJsBridge.callNative('mobileRemoteDevice', window.__p3RemoteSession + '|' + device, null);
      };
      window.p3Remote = {
        // Spotify Connect devices, as `kind|active|name` lines (kind `this` for this player).
        devices: function(session) {
          if (session !== window.__p3RemoteSession || typeof window.__p3ListDevices !== 'function') return;
          window.__p3ListDevices(function(list) {
            if (!(window.kmpJsBridge && typeof window.kmpJsBridge.callNative === 'function')) return;
            window.kmpJsBridge.callNative('mobileRemoteDevices', [session].concat(list.map(function(d) {
              return (d.self ? 'this' : 'other') + '|' + (d.active ? '1' : '0') + '|' + d.name;
            })).join('\n'), null);
          });
        },
        connect: function(session, name, self) {
          if (session !== window.__p3RemoteSession || typeof window.__p3ConnectDevice !== 'function') return;
          window.__p3ConnectDevice(name, self);
          // The app showed the switch at once; report the device actually playing again once it settles.
          setTimeout(function() { lastDevice = null; }, 2500);
          setTimeout(function() { lastDevice = null; }, 6000);
        },
        command: function(session, type, arg) {
          if (session !== window.__p3RemoteSession) return;
          if (type === 'play' && window.resumeEmbeddedPlayback) window.resumeEmbeddedPlayback();
          else if (type === 'pause' && window.pauseEmbeddedPlayback) window.pauseEmbeddedPlayback();
          else if (type === 'seek' && window.seekEmbeddedPlaybackMs) window.seekEmbeddedPlaybackMs(Number(arg) || 0);
        },
        load: function(session, trackId) {
          if (session !== window.__p3RemoteSession) return;
          location.assign(${RemotePlaybackCodec.toJsString(loadUrl)} + encodeURIComponent(trackId));
        }
      };
    })();
    """.trimIndent()
}
