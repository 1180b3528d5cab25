// Starts rrweb's recorder (the bundle above, from npm) and hands each event to the host app.
rrwebRecord({
  emit: function (event) {
    AmplitudeNativeSessionReplay.record(JSON.stringify(event));
  }
});
true;
