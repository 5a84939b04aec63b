// Adds the app's stylesheet (css, quoted in by MainActivity.buildInjectedScript) and lets the page
// post app events to IdentAppBridge: identApp.post(name), or a click on [data-ident-app-event].
(() => {
  if (window.identApp) return;
  const events = ['open-ident-pay', 'passkey-diagnostics', 'passkey-settings', 'check-updates', 'about-app'];
  const bridge = window.IdentAppBridge;
  window.identApp = {
    post: (event) => {
      if (bridge && events.includes(event)) bridge.postMessage(event);
    },
  };
  const style = document.createElement('style');
  style.textContent = css;
  const addStyle = () => (document.head || document.documentElement).appendChild(style);
  if (document.documentElement) addStyle();
  else document.addEventListener('DOMContentLoaded', addStyle);
  document.addEventListener('click', (event) => {
    const target = event.target.closest && event.target.closest('[data-ident-app-event]');
    if (!target) return;
    event.preventDefault();
    window.identApp.post(target.dataset.identAppEvent);
  });
})();
