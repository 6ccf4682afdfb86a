-- KEYS[1] the permit count; ARGV[1] the permits released; ARGV[2] the channel the waiters hear.
local value = redis.call('incrby', KEYS[1], ARGV[1])
redis.call('publish', ARGV[2], ARGV[1])
return value
