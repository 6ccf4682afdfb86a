-- KEYS[1] the lock hash; ARGV[1] the lease in ms; ARGV[2] the holder; ARGV[3] the holder's name
-- as a writer. nil when taken, else the ms the lock has left.
local mode = redis.call('hget', KEYS[1], 'mode')
if mode == false then
    redis.call('hset', KEYS[1], 'mode', 'read')
elseif mode == 'write' and redis.call('hexists', KEYS[1], ARGV[3]) == 0 then
    return redis.call('pttl', KEYS[1])
end
redis.call('hincrby', KEYS[1], ARGV[2], 1)
redis.call('pexpire', KEYS[1], ARGV[1])
return nil
