-- KEYS[1] the wait queue; ARGV[1] the channel; ARGV[2] the signal-all message. Gives the waiters
-- woken.
local count = redis.call('llen', KEYS[1])
redis.call('del', KEYS[1])
redis.call('publish', ARGV[1], ARGV[2])
return count
