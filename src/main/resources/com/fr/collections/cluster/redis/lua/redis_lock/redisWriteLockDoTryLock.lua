-- KEYS[1] the lock hash: field mode ("read" or "write") and a hold count per holder.
-- ARGV[1] the lease in ms; ARGV[2] the holder. nil when taken, else the ms the lock has left.
local mode = redis.call('hget', KEYS[1], 'mode')
if mode == false then
    redis.call('hset', KEYS[1], 'mode', 'write')
elseif mode ~= 'write' or redis.call('hexists', KEYS[1], ARGV[2]) == 0 then
    return redis.call('pttl', KEYS[1])
end
redis.call('hincrby', KEYS[1], ARGV[2], 1)
redis.call('pexpire', KEYS[1], ARGV[1])
return nil
