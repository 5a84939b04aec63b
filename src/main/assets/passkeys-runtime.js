// Routes navigator.credentials.create/get for publicKey to the app's IdentPasskeyBridge as
// {id, operation, publicKey} with binary fields in base64url, and settles on its reply
// {id, credential} or {id, error: {name, message}}. An abort sends {id, operation: "cancel"}.
(() => {
  const bridge = window.IdentPasskeyBridge;
  if (!bridge || !navigator.credentials || window.identPasskeysInstalled) return;
  window.identPasskeysInstalled = true;
  const pending = new Map();
  const toBase64Url = (value) => {
    const bytes = value instanceof ArrayBuffer ? new Uint8Array(value)
      : new Uint8Array(value.buffer, value.byteOffset, value.byteLength);
    let text = '';
    for (const byte of bytes) text += String.fromCharCode(byte);
    return btoa(text).replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
  };
  const fromBase64Url = (text) => {
    const binary = atob(text.replace(/-/g, '+').replace(/_/g, '/'));
    return Uint8Array.from(binary, (c) => c.charCodeAt(0)).buffer;
  };
  const encode = (value) => {
    if (value instanceof ArrayBuffer || ArrayBuffer.isView(value)) return toBase64Url(value);
    if (Array.isArray(value)) return value.map(encode);
    if (value && typeof value === 'object') {
      return Object.fromEntries(Object.entries(value).map(([key, item]) => [key, encode(item)]));
    }
    return value;
  };
  const binaryResponseFields = ['clientDataJSON', 'attestationObject', 'authenticatorData', 'signature', 'userHandle', 'publicKey'];
  const toCredential = (json) => {
    const response = { ...json.response };
    for (const key of binaryResponseFields) {
      if (typeof response[key] === 'string') response[key] = fromBase64Url(response[key]);
    }
    return {
      ...json,
      rawId: fromBase64Url(json.rawId),
      response,
      getClientExtensionResults: () => json.clientExtensionResults || {},
      toJSON: () => json,
    };
  };
  bridge.onmessage = (event) => {
    let reply;
    try { reply = JSON.parse(event.data); } catch (error) { return; }
    const request = pending.get(reply.id);
    if (!request) return;
    pending.delete(reply.id);
    if (reply.error) request.reject(new DOMException(reply.error.message, reply.error.name));
    else request.resolve(toCredential(reply.credential));
  };
  const route = (operation, original) => (options) => {
    if (!options || !options.publicKey) return original(options);
    const id = toBase64Url(crypto.getRandomValues(new Uint8Array(24)));
    const signal = options.signal;
    return new Promise((resolve, reject) => {
      if (signal && signal.aborted) {
        reject(new DOMException('The operation was aborted.', 'AbortError'));
        return;
      }
      pending.set(id, { resolve, reject });
      if (signal) {
        signal.addEventListener('abort', () => {
          if (!pending.delete(id)) return;
          bridge.postMessage(JSON.stringify({ id, operation: 'cancel' }));
          reject(new DOMException('The operation was aborted.', 'AbortError'));
        });
      }
      bridge.postMessage(JSON.stringify({ id, operation, publicKey: encode(options.publicKey) }));
    });
  };
  const credentials = navigator.credentials;
  credentials.create = route('create', credentials.create.bind(credentials));
  credentials.get = route('get', credentials.get.bind(credentials));
})();
