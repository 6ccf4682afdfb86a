-- KEYS[1] the permit count; ARGV[1] the permits; ARGV[2] the channel the waiters hear.
-- 1 when the count was not set yet and now is, else 0.
if redis.call('get', KEYS[1]) == false then
    redis.call('set', KEYS[1], ARGV[1])
    redis.call('publish', ARGV[2], ARGV[1])
    return 1
end
return 0
