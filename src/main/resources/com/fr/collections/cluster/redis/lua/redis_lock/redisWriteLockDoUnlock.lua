-- KEYS[1] the lock hash; ARGV[1] the unlock message; ARGV[2] the lease in ms; ARGV[3] the holder;
-- ARGV[4] the channel. 1 when released, 0 when still held by the holder, nil when it holds none.
local mode = redis.call('hget', KEYS[1], 'mode')
if mode == false then
    redis.call('publish', ARGV[4], ARGV[1])
    return 1
end
if mode ~= 'write' or redis.call('hexists', KEYS[1], ARGV[3]) == 0 then
    return nil
end
if redis.call('hincrby', KEYS[1], ARGV[3], -1) > 0 then
    redis.call('pexpire', KEYS[1], ARGV[2])
    return 0
end
redis.call('hdel', KEYS[1], ARGV[3])
if redis.call('hlen', KEYS[1]) == 1 then
    redis.call('del', KEYS[1])
else
    -- the holder still reads
    redis.call('hset', KEYS[1], 'mode', 'read')
end
redis.call('publish', ARGV[4], ARGV[1])
return 1
