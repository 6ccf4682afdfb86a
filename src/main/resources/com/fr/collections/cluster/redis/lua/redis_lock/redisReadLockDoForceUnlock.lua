-- KEYS[1] the lock hash; ARGV[1] the unlock message; ARGV[2] the channel. 1 when released, else 0.
if redis.call('hget', KEYS[1], 'mode') == 'read' then
    redis.call('del', KEYS[1])
    redis.call('publish', ARGV[2], ARGV[1])
    return 1
end
return 0
