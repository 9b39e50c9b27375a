// Injected by MainActivity after each page load: sends the page's summary to the native side now
// and after every save.
(function () {
  function send() { TrendlineNative.saveSummary(JSON.stringify(summary())); }
  window.addEventListener('saved', send);
  send();
})();
