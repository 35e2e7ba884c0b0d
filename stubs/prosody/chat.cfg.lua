-- Chat server for the app (stand-in for its own XMPP server): Debian's prosody, loopback only, plain SASL for Smack 3.1.
-- Run: CHAT_DATA=<writable folder> [CHAT_PORT=<port, 5222>] prosody --config stubs/prosody/chat.cfg.lua -F
data_path = ENV_CHAT_DATA or "/tmp/clock-chat"
pidfile = (ENV_CHAT_DATA or "/tmp/clock-chat") .. "/prosody.pid"
certificates = ENV_CHAT_DATA or "/tmp/clock-chat"
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_CHAT_PORT) or 5222 }
modules_enabled = { "roster", "saslauth", "disco", "register", "ping" }
modules_disabled = { "posix", "tls", "s2s" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
log = { warn = "*console" }

VirtualHost "chat.example"

Component "conference.chat.example" "muc"
	muc_room_locking = false
	muc_room_default_persistent = true
