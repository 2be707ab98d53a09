// base64.encode(text) and base64.decode(b64) for scripts, text read and written as UTF-8
var base64 = (function () {
    var chars = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';

    function toUTF8(s) {
        var bytes = [];
        for (var i = 0; i < s.length; i++) {
            var c = s.codePointAt(i);
            if (c > 0xffff) i++;
            if (c < 0x80) bytes.push(c);
            else if (c < 0x800) bytes.push(0xc0 | c >> 6, 0x80 | c & 63);
            else if (c < 0x10000) bytes.push(0xe0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63);
            else bytes.push(0xf0 | c >> 18, 0x80 | c >> 12 & 63, 0x80 | c >> 6 & 63, 0x80 | c & 63);
        }
        return bytes;
    }

    function fromUTF8(bytes) {
        var s = '';
        for (var i = 0; i < bytes.length;) {
            var b = bytes[i++], c;
            if (b < 0x80) c = b;
            else if (b < 0xe0) c = (b & 31) << 6 | bytes[i++] & 63;
            else if (b < 0xf0) c = (b & 15) << 12 | (bytes[i++] & 63) << 6 | bytes[i++] & 63;
            else c = (b & 7) << 18 | (bytes[i++] & 63) << 12 | (bytes[i++] & 63) << 6 | bytes[i++] & 63;
            s += String.fromCodePoint(c);
        }
        return s;
    }

    return {
        encode: function (text) {
            var bytes = toUTF8(String(text)), out = '';
            for (var i = 0; i < bytes.length; i += 3) {
                var n = bytes[i] << 16 | (bytes[i + 1] || 0) << 8 | (bytes[i + 2] || 0);
                out += chars[n >> 18 & 63] + chars[n >> 12 & 63]
                    + (i + 1 < bytes.length ? chars[n >> 6 & 63] : '=')
                    + (i + 2 < bytes.length ? chars[n & 63] : '=');
            }
            return out;
        },
        decode: function (b64) {
            var s = String(b64).replace(/[^A-Za-z0-9+\/]/g, ''), bytes = [], n = 0, bits = 0;
            for (var i = 0; i < s.length; i++) {
                n = n << 6 | chars.indexOf(s.charAt(i));
                bits += 6;
                if (bits >= 8) {
                    bits -= 8;
                    bytes.push(n >> bits & 255);
                }
            }
            return fromUTF8(bytes);
        }
    };
})();
