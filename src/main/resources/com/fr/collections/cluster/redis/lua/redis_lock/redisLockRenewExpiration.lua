-- KEYS[1] the lock hash; ARGV[1] the lease in ms; ARGV[2] the holder. 1 when renewed, 0 when the
-- holder holds it no more.
if redis.call('hexists', KEYS[1], ARGV[2]) == 1 then
    redis.call('pexpire', KEYS[1], ARGV[1])
    return 1
end
return 0
