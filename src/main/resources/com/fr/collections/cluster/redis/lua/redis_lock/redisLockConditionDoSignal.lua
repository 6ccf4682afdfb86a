-- KEYS[1] the wait queue; ARGV[1] the channel; ARGV[2] the condition's message prefix.
-- Wakes the first waiter: 1 when there was one, else 0.
local id = redis.call('lpop', KEYS[1])
if id then
    redis.call('publish', ARGV[1], ARGV[2] .. id)
    return 1
end
return 0
